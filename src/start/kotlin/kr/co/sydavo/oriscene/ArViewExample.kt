// The AR capture view as the JavaScript side uses it: created in the activity, props set, its renderer
// driven as a GL thread would (no GL surface exists under Robolectric), a recording with a chunk
// rotation, a second record while one is active, background/foreground, and teardown.
package kr.co.sydavo.oriscene

import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.ViewGroup
import com.facebook.react.ReactHost
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kr.co.sydavo.oriscene.fieldcapture.OrisceneArCaptureView
import org.robolectric.Shadows.shadowOf

/**
 * Drives one AR capture view through the host as the JavaScript side would. It sets the props,
 * calls the renderer on the GL thread, and records across one chunk rotation. It then tries a
 * second record while one is active, pauses and resumes the activity, and destroys the view.
 * Events from the view are counted by name throughout.
 */
fun arViewExample(host: ReactHost, activity: MainActivity) {
  println("== AR capture view")
  val shown = mutableMapOf<String, Int>()
  // Every event from the view is counted in shown. The recording loop reads shown to see when a
  // chunk has closed, and the full counts are printed at the end.
  host.listeners += { event ->
    if (event.source is OrisceneArCaptureView) {
      val payload = event.payload as Map<*, *>
      // The frequent events are printed the first three times, with a few of their keys.
      val keys = mapOf(
        "onArStatus" to listOf("sequence", "runtimeState", "trackingState", "depthState", "geometrySource", "recordingState", "pointCloudCount"),
        "onArFrame" to listOf("frameTimestampNs", "trackingState", "depthAvailable", "worldPointCount", "geometrySource", "pose"),
      )[event.name]
      // merge stores 1 for the first event and adds 1 after that, so count is this event's
      // ordinal; the third onArFrame gives 3.
      val count = shown.merge(event.name, 1, Int::plus)!!
      if (keys == null) println("   event ${event.name}: $payload")
      else if (count <= 3) println("   event ${event.name} #$count: ${payload.filterKeys { it in keys }}")
    }
  }
  // Robolectric's main looper is paused. idleFor advances its clock and runs whatever falls due,
  // which is how 60 seconds pass without real waiting.
  val main = shadowOf(Looper.getMainLooper())
  val view = host.createView("OrisceneFieldCapture") as OrisceneArCaptureView
  activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
  mapOf(
    "analysisEnabled" to true, "analysisRateScale" to 1.0, "showArCorePoints" to true, "showLiveMesh" to true,
    "showLiveMeshNodes" to false, "liveMeshGuideMode" to "grid", "liveMeshLineWidth" to 4.0, "captureSessionId" to "example-session",
  ).forEach { (name, value) -> host.setProp(view, name, value) }

  // The view's GLSurfaceView runs its GL thread; the renderer callbacks are queued there.
  val glView = view.getChildAt(0) as GLSurfaceView
  // Blocks until the queued block has run on the GL thread, and fails after 5 seconds so a stalled
  // GL thread ends the example with an error rather than hanging.
  fun onGlThread(block: () -> Unit) {
    val done = CountDownLatch(1)
    glView.queueEvent { try { block() } finally { done.countDown() } }
    check(done.await(5, TimeUnit.SECONDS)) { "GL thread did not run" }
  }
  // Each frame draws once on the GL thread and then advances the main clock by 33 ms, roughly 30
  // frames per second.
  fun frames(count: Int) = repeat(count) {
    onGlThread { view.onDrawFrame(null) }
    main.idleFor(Duration.ofMillis(33))
  }
  // The surface callbacks run before the first onDrawFrame, in the order a real GLSurfaceView
  // calls them.
  onGlThread {
    view.onSurfaceCreated(null, null)
    view.onSurfaceChanged(null, 1080, 1920)
  }
  frames(30)

  println("-- record (session example-session, maxDuration 90 s): a chunk rotates after 60 s, then stopRecording")
  val recording = host.callView(view, "record", mapOf("sessionId" to "example-session", "maxDuration" to 90))
  frames(10)
  main.idleFor(Duration.ofSeconds(60))
  // Advancing 60 seconds reaches the 60-second chunk length. This loop then allows up to 20 more
  // rounds of frames and real sleep until onPhysicalChunkClosed has been seen.
  repeat(20) { if (shown["onPhysicalChunkClosed"] == null) { frames(5); Thread.sleep(100) } }
  frames(10)
  Thread.sleep(500)
  host.callView(view, "stopRecording").await()
  // stopRecording returns before the record promise settles. This waits up to 300 rounds of 100 ms
  // of clock plus 50 ms of real time for it.
  repeat(300) { if (!recording.isSettled) { main.idleFor(Duration.ofMillis(100)); Thread.sleep(50) } }
  main.idle()
  val result = recording.await() as Map<*, *>
  println("   record resolved: ${result.filterKeys { it != "physicalChunks" && it != "videoEvidence" }}")
  (result["physicalChunks"] as List<*>).forEach { chunk ->
    println("   chunk: ${(chunk as Map<*, *>).filterKeys { it in setOf("uri", "sizeBytes", "chunkIndex", "stopOutcome", "gapStatus", "videoVerificationStatus") }}")
  }
  // Lists every file the recording left under the session's pending folder, sorted, with its size.
  File(activity.filesDir, "pending/example-session").walkTopDown().filter(File::isFile).sorted()
    .forEach { println("   file ${it.relativeTo(activity.filesDir)} (${it.length()} bytes)") }

  println("-- record twice at once")
  val first = host.callView(view, "record", mapOf("maxDuration" to 600))
  // A second record while the first is active. runCatching prints the failure message, or null if
  // the call succeeded.
  val second = host.callView(view, "record", mapOf("maxDuration" to 600))
  println("   second: ${runCatching { second.await() }.exceptionOrNull()?.message}")
  frames(10)
  println("-- background (stops the recording), then foreground")
  // Pausing the host sends the activity to the background, which stops the active recording. The
  // loop waits for the first promise to settle before resuming.
  host.onHostPause(activity)
  repeat(300) { if (!first.isSettled) { main.idleFor(Duration.ofMillis(100)); Thread.sleep(50) } }
  println("   first resolved: stopOutcome=${(first.await() as Map<*, *>)["stopOutcome"]}")
  host.onHostResume(activity)
  frames(15)
  // Destroying the view runs its destroy through OnViewDestroys, and idle then runs what that
  // posted to the main looper.
  host.destroyView(view)
  main.idle()
  println("   view destroyed; events: $shown")
}
