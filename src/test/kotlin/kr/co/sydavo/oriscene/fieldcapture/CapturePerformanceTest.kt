/*
 * JUnit tests check `CapturePerformanceMonitor`'s one-second rolling rates and the top-level
 * functions that set live-mesh upload timing, analysis intervals by scale or thermal state, and
 * the per-frame heavy-draw budget. Every check passes timestamps in explicitly, so no real clock
 * is involved.
 */
package kr.co.sydavo.oriscene.fieldcapture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CapturePerformanceTest {
  @Test
  fun snapshotReportsRollingRatesOverTheLastSecond() {
    // The memory source reports 3 MiB, which comes out as 3.0 MB.
    val monitor = CapturePerformanceMonitor(usedMemoryBytes = { 3L * 1024 * 1024 })
    // 20 fps for two seconds; the frame exactly one second old has left the window.
    for (i in 0 until 40) monitor.recordCameraFrame(i * 50_000_000L)
    // Ten frames 100 ms apart, from 1.0 s to 1.9 s, all fall inside the window that ends at 1.95
    // s: 10 fps.
    for (i in 0 until 10) monitor.recordAnalysisFrame(1_000_000_000L + i * 100_000_000L)
    val now = 39 * 50_000_000L
    assertNull(monitor.snapshot(now).meshUpdateMs)
    // A negative duration is reported as 0.0 ms.
    monitor.recordMeshUpdate(now, durationNs = -5L)
    val snapshot = monitor.snapshot(now)
    assertEquals(20.0, snapshot.cameraFps, 0.0)
    assertEquals(listOf(10.0, 1.0, 0.0, 3.0), listOf(snapshot.analysisFps, snapshot.meshFps, snapshot.meshUpdateMs, snapshot.memoryMb))
    // One second later, every camera frame has left the window.
    assertEquals(0.0, monitor.snapshot(now + 1_000_000_000L).cameraFps, 0.0)
    monitor.reset()
    assertEquals(0.0, monitor.snapshot(now).meshFps, 0.0)
  }

  @Test
  fun liveMeshUploadGoesOutAtOnceOnlyWhenShownMeshAppearsOrClears() {
    // A jump from 0 to some triangles, or from some to 0, uploads at once regardless of the
    // interval.
    assertTrue(shouldUploadLiveMeshNow(nowNs = 10L, lastUploadNs = 0L, intervalNs = 1_000L, pendingTriangleCount = 5, lastUploadedTriangleCount = 0))
    assertTrue(shouldUploadLiveMeshNow(10L, 5L, 1_000L, pendingTriangleCount = 0, lastUploadedTriangleCount = 4))
    // With nothing pending and nothing shown, no upload happens even long after the interval.
    assertFalse(shouldUploadLiveMeshNow(5_000L, 5L, 1_000L, pendingTriangleCount = 0, lastUploadedTriangleCount = 0))
    // Otherwise the interval must have fully passed: 1 004 − 5 = 999 is below 1 000, while 1 005 −
    // 5 = 1 000 is enough.
    assertFalse(shouldUploadLiveMeshNow(1_004L, 5L, 1_000L, pendingTriangleCount = 5, lastUploadedTriangleCount = 4))
    assertTrue(shouldUploadLiveMeshNow(1_005L, 5L, 1_000L, pendingTriangleCount = 5, lastUploadedTriangleCount = 4))
  }

  @Test
  fun responsivenessIntervalsFollowScaleThermalStateAndFrameBudget() {
    // NaN gives the same interval as scale 1.0.
    assertEquals(listOf(125L, 166L, 500L, 125L), listOf(1.0, 0.5, 0.0, Double.NaN).map { analysisIntervalMsForScale(it) })
    // Thermal strings are trimmed and matched without regard to case, and null gets the shortest
    // interval.
    assertEquals(listOf(250L, 333L, 500L, 1_000L), listOf(null, " Fair ", "severe", "critical").map { lightweightRevealAnalysisIntervalMs(it) })
    // A gap between the last two arguments equal to the budget still continues; one nanosecond
    // more stops. A third argument smaller than the second also stops, and a false first argument
    // stops at once.
    assertTrue(shouldContinueHeavyDrawWork(true, 0L, DRAW_FRAME_HEAVY_BUDGET_NS))
    assertFalse(shouldContinueHeavyDrawWork(true, 0L, DRAW_FRAME_HEAVY_BUDGET_NS + 1))
    assertFalse(shouldContinueHeavyDrawWork(true, 10L, 9L))
    assertFalse(shouldContinueHeavyDrawWork(false, 0L, 0L))
  }
}
