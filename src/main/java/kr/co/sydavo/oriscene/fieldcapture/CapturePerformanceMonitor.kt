/*
 * Tracks capture throughput in two separate ways. The record* methods and snapshot feed three
 * EventRateTracker instances from nanosecond timestamps the caller supplies. snapshot reports the
 * camera, analysis and mesh rates, the last mesh update time and the heap in use. The on* methods
 * count events against SystemClock and, through maybeLog, emit one summary log line per window of
 * at least a second, then zero the counters. onFrame and onAnalysis also feed the rate trackers,
 * so both views see those events. No field is synchronized.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.os.SystemClock
import android.util.Log

class CapturePerformanceMonitor(
    private val usedMemoryBytes: () -> Long = {
        val runtime = Runtime.getRuntime()
        runtime.totalMemory() - runtime.freeMemory()
    }
) {
    private val cameraRate = EventRateTracker()
    private val analysisRate = EventRateTracker()
    private val meshRate = EventRateTracker()

    // Stays null until the first mesh update, so snapshot reports meshUpdateMs as null rather than
    // 0.
    private var meshUpdateDurationNs: Long? = null
    // 0 means no window has started yet; maybeLog uses the next call only to open one.
    private var windowStartedMs = 0L
    private var frameCount = 0
    private var analysisCount = 0
    private var droppedAnalysisCount = 0
    private var totalAnalysisMs = 0.0

    fun reset() {
        cameraRate.reset()
        analysisRate.reset()
        meshRate.reset()
        meshUpdateDurationNs = null
        windowStartedMs = 0L
        frameCount = 0
        analysisCount = 0
        droppedAnalysisCount = 0
        totalAnalysisMs = 0.0
    }

    fun recordCameraFrame(nowNs: Long) {
        cameraRate.record(nowNs)
    }

    fun recordAnalysisFrame(nowNs: Long) {
        analysisRate.record(nowNs)
    }

    fun recordMeshUpdate(nowNs: Long, durationNs: Long) {
        meshRate.record(nowNs)
        // A negative duration is clamped to 0.
        meshUpdateDurationNs = durationNs.coerceAtLeast(0L)
    }

    fun snapshot(nowNs: Long): CapturePerformanceSnapshot =
        CapturePerformanceSnapshot(
            cameraFps = cameraRate.rate(nowNs),
            analysisFps = analysisRate.rate(nowNs),
            meshFps = meshRate.rate(nowNs),
            meshUpdateMs = meshUpdateDurationNs?.let { it / 1_000_000.0 },
            memoryMb = usedMemoryBytes().coerceAtLeast(0L) / (1024.0 * 1024.0)
        )

    fun onFrame() {
        val nowNs = SystemClock.elapsedRealtimeNanos()
        recordCameraFrame(nowNs)
        frameCount += 1
        maybeLog()
    }

    fun onAnalysis(durationMs: Double) {
        val nowNs = SystemClock.elapsedRealtimeNanos()
        recordAnalysisFrame(nowNs)
        analysisCount += 1
        totalAnalysisMs += durationMs.coerceAtLeast(0.0)
        maybeLog()
    }

    fun onAnalysisDropped() {
        droppedAnalysisCount += 1
        maybeLog()
    }

    private fun maybeLog() {
        val now = SystemClock.elapsedRealtime()
        // The first event after construction or reset only stamps the window start. Counters it
        // already bumped stay in that window's totals.
        if (windowStartedMs == 0L) {
            windowStartedMs = now
            return
        }
        val elapsed = now - windowStartedMs
        if (elapsed < 1_000L) {
            return
        }
        // For example, 45 frames over 1500 ms gives 30.0 fps.
        val renderFps = frameCount / (elapsed / 1_000.0)
        val analysisFps = analysisCount / (elapsed / 1_000.0)
        // Guards against dividing by zero when no analysis ran in the window.
        val analysisAvg = if (analysisCount == 0) 0.0 else totalAnalysisMs / analysisCount
        Log.i(
            TAG,
            "renderFps=${"%.1f".format(renderFps)} analysisFps=${"%.1f".format(analysisFps)} analysisAvgMs=${"%.1f".format(analysisAvg)} analysisDropped=$droppedAnalysisCount"
        )
        // The next window starts at the current time, not at the old start plus one second.
        windowStartedMs = now
        frameCount = 0
        analysisCount = 0
        droppedAnalysisCount = 0
        totalAnalysisMs = 0.0
    }

    companion object {
        private const val TAG = "ORISCENE_PERF"
    }
}
