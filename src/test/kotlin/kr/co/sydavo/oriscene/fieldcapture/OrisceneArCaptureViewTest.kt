/*
 * Robolectric tests that drive the AR capture view through the React host: props and view commands
 * go in through setProp and callView, and every host event is recorded by a listener so tests can
 * filter payloads by event name. Frames are simulated by queueing onDrawFrame on the view's
 * GLSurfaceView thread and then advancing the main looper, so work posted to the main thread runs
 * between frames. Each test that renders calls start() first, so the session id prop is set and
 * the surface is created and sized before any frame is drawn. Recording tests read the settled
 * record promise and the pending journal for segment 0 under filesDir.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.app.ActivityManager
import android.opengl.GLSurfaceView
import android.os.Looper
import com.facebook.react.ReactHost
import expo.modules.kotlin.HostPromise
import expo.modules.kotlin.exception.CodedException
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kr.co.sydavo.oriscene.MainApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrisceneArCaptureViewTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val host = app.reactHost
  /**
   * Property initializers run in order, so this listener is registered before the view below is
   * created, and events emitted during createView are captured too. payloads() locks the same
   * list, so a read never overlaps an append.
   */
  private val events = mutableListOf<ReactHost.Event>().also { list -> host.listeners += { synchronized(list) { list += it } } }
  private val main = shadowOf(Looper.getMainLooper())
  private val view = host.createView("OrisceneFieldCapture") as OrisceneArCaptureView

  @After
  fun end() = host.destroyView(view)

  /**
   * Blocks the test thread until the block has run on the GL thread. The finally releases the
   * latch even if the block throws, so the only failure reported here is the event not running
   * within 5 s. The GLSurfaceView is taken as the view's first child.
   */
  private fun onGlThread(block: () -> Unit) {
    val done = CountDownLatch(1)
    (view.getChildAt(0) as GLSurfaceView).queueEvent { try { block() } finally { done.countDown() } }
    assertTrue(done.await(5, TimeUnit.SECONDS))
  }

  /**
   * Sets the session id prop before the surface callbacks run, and fixes a 720×1280 viewport for
   * the frames that follow.
   */
  private fun start() {
    host.setProp(view, "captureSessionId", SESSION)
    onGlThread {
      view.onSurfaceCreated(null, null)
      view.onSurfaceChanged(null, 720, 1280)
    }
  }

  /**
   * Each frame draws once and then moves the main looper 33 ms of virtual time, which is roughly
   * 30 fps. For example, 40 frames advance the clock by about 1.3 s.
   */
  private fun frames(count: Int) = repeat(count) {
    onGlThread { view.onDrawFrame(null) }
    main.idleFor(Duration.ofMillis(33))
  }

  @Suppress("UNCHECKED_CAST")
  private fun payloads(name: String) =
    synchronized(events) { events.filter { it.name == name }.map { it.payload as Map<String, Any?> } }

  /**
   * Polls the promise for up to 20 s of real time. Each pass advances the main looper 100 ms of
   * virtual time and sleeps 20 ms of real time, giving off-main-thread work a chance to settle the
   * promise. The final idle() flushes callbacks still pending on the main thread before the value
   * is read.
   */
  @Suppress("UNCHECKED_CAST")
  private fun result(promise: HostPromise): Map<String, Any?> {
    val deadlineNs = System.nanoTime() + 20_000_000_000L
    while (!promise.isSettled && System.nanoTime() < deadlineNs) {
      main.idleFor(Duration.ofMillis(100))
      Thread.sleep(20)
    }
    main.idle()
    return promise.await(1) as Map<String, Any?>
  }

  /**
   * Journal entries come back sorted by chunk index, so position 0 holds chunk 0's state.
   */
  private fun journalStates() =
    CapturePendingJournal.listForSegment(app.filesDir, SESSION, 0).sortedBy { it.chunkIndex }.map { it.state }

  /**
   * The status sequence is sent as a string and starts at "1". Exactly one camera-ready event is
   * expected across 40 frames.
   */
  @Test
  fun framesGiveCameraReadyThenLiveStatusAndFrameSummaries() {
    start()
    frames(40)
    assertEquals(listOf(mapOf("arCore" to true, "cameraOwner" to "arcore")), payloads("onCameraReady"))
    val status = payloads("onArStatus")
    assertTrue(status.size >= 2)
    assertEquals(listOf("ready", "tracking"), listOf(status.last()["runtimeState"], status.last()["trackingState"]))
    assertEquals("1", status.first()["sequence"])
    val frame = payloads("onArFrame").last()
    assertEquals("tracking", frame["trackingState"])
    assertTrue((frame["pose"] as Map<*, *>).containsKey("quaternion"))
    assertTrue(payloads("onMountError").isEmpty())
  }

  /**
   * maxDuration 600 is far beyond the virtual time used here, so only the rotation and the user
   * stop can end chunks.
   */
  @Test
  fun recordRotatesAChunkAndAStopDuringTheRotationStopsTheNextChunk() {
    start()
    frames(5)
    val recording = host.callView(view, "record", mapOf("maxDuration" to 600))
    frames(10)
    assertEquals(listOf(CaptureJournalState.RECORDING), journalStates())
    // The rotation fires at 60 s; the stop comes before the next chunk has started and must wait for it.
    main.idleFor(Duration.ofSeconds(60))
    host.callView(view, "stopRecording")
    // Real sleeps interleaved with frames give the stop time to wait for the rotated chunk and
    // then finish it.
    repeat(30) { frames(1); Thread.sleep(30) }
    val result = result(recording)
    assertEquals(CaptureStopOutcome.STOPPED_BY_USER.wireValue, result["stopOutcome"])
    assertEquals(CaptureRuntimePhase.IDLE, CaptureRuntimeState.currentPhase)
    assertEquals(2, result["physicalChunkCount"])
    val chunks = result["physicalChunks"] as List<Map<*, *>>
    assertEquals(listOf(0, 1), chunks.map { it["chunkIndex"] })
    assertTrue(chunks.all { (it["uri"] as String).contains(app.filesDir.path) })
    // Only the rotation emits a chunk-closed event; chunk 1, which the stop closed, appears only
    // in the result map.
    assertEquals(listOf(0), payloads("onPhysicalChunkClosed").map { it["chunkIndex"] })
    // Both chunks are inspected as playable videos after they are moved into the pending dir.
    assertEquals(List(2) { CaptureJournalState.VERIFIED }, journalStates())
  }

  @Test
  fun aDeviceThatSkipsRotationStillStopsAtTheMaximumDuration() {
    // With the low-RAM flag set, no rotation occurs, so after 61 s a single chunk is still open.
    shadowOf(app.getSystemService(ActivityManager::class.java)).setIsLowRamDevice(true)
    start()
    frames(5)
    val recording = host.callView(view, "record", mapOf("maxDuration" to 90))
    frames(5)
    // The frames plus 61 s plus 30 s add up to about 91.5 s of virtual time, which passes the 90 s
    // maxDuration.
    main.idleFor(Duration.ofSeconds(61))
    frames(5)
    main.idleFor(Duration.ofSeconds(30))
    val result = result(recording)
    assertEquals(CaptureStopOutcome.STOPPED_MAX_DURATION.wireValue, result["stopOutcome"])
    assertEquals(1, result["physicalChunkCount"])
  }

  @Test
  fun aSecondRecordIsRejectedBackgroundStopsAndPausesForegroundResumes() {
    start()
    frames(5)
    // The second record arrives while the first is active and must fail with the
    // AR_RECORDING_ACTIVE code. The first record passes a blank sessionId.
    val first = host.callView(view, "record", mapOf("sessionId" to " ", "maxDuration" to 600))
    val second = host.callView(view, "record", emptyMap<String, Any?>())
    assertEquals("AR_RECORDING_ACTIVE", runCatching { second.await() }.exceptionOrNull().let { (it as CodedException).code })
    frames(5)
    // Pausing the host both settles the recording with the background outcome and stops status
    // events; the count taken below must stay flat across 20 frames.
    host.onHostPause(null)
    assertEquals(CaptureStopOutcome.STOPPED_APP_BACKGROUND.wireValue, result(first)["stopOutcome"])
    // A blank sessionId keeps the id bound through the prop: the chunk is journaled under it.
    assertEquals(1, journalStates().size)
    val statusCount = payloads("onArStatus").size
    frames(20)
    assertEquals(statusCount, payloads("onArStatus").size)
    host.onHostResume(null)
    frames(20)
    assertTrue(payloads("onArStatus").size > statusCount)
    // After destroyView no further status events may appear, even though frames keep being queued.
    host.destroyView(view)
    val afterDestroy = payloads("onArStatus").size
    frames(20)
    assertEquals(afterDestroy, payloads("onArStatus").size)
  }

  @Test
  fun eachTriggerHasOneSuccessOutcomeAndOnlyAFailureWithAVideoLeftResolvesSoftly() {
    // The expected list follows CaptureStopTrigger's declaration order, one success outcome per
    // trigger.
    assertEquals(
      listOf("STOPPED_BY_USER", "STOPPED_MAX_DURATION", "CHUNK_ROTATED", "STOPPED_VIEW_DESTROYED", "STOPPED_APP_BACKGROUND"),
      CaptureStopTrigger.entries.map { CaptureStopOutcome.successFor(it).wireValue },
    )
    // Only the inspect and exception failures resolve softly, and only when a video was recorded;
    // a failure with no file, or with no video, does not.
    assertTrue(shouldSoftResolveIncompleteStop(CaptureStopOutcome.FAILED_INSPECT, hasRecordedVideo = true))
    assertTrue(shouldSoftResolveIncompleteStop(CaptureStopOutcome.FAILED_EXCEPTION, hasRecordedVideo = true))
    assertFalse(shouldSoftResolveIncompleteStop(CaptureStopOutcome.FAILED_NO_FILE, hasRecordedVideo = true))
    assertFalse(shouldSoftResolveIncompleteStop(CaptureStopOutcome.FAILED_INSPECT, hasRecordedVideo = false))
  }

  private companion object {
    /**
     * Used both as the captureSessionId prop and as the key for reading the pending journal.
     */
    const val SESSION = "test-session"
  }
}
