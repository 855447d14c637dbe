// The start's upload example: the JavaScript side's calls of the field-capture module's background upload
// (to the upload server stand-in) and its pending-capture journal reconcile.
package kr.co.sydavo.oriscene

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.facebook.react.ReactHost
import expo.modules.kotlin.HostPromise
import expo.modules.kotlin.exception.CodedException
import java.io.File
import kr.co.sydavo.oriscene.fieldcapture.CaptureJournalState
import kr.co.sydavo.oriscene.fieldcapture.CapturePendingJournal
import oriscene.server.UploadServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Drives the field-capture module as the JavaScript side would, against a local UploadServer: a
 * run that uploads a video and an AR file with a manifest, a check of the stored bytes, a second
 * run with the same ids, an auth update read, a blank-id run, a cancelled run and a reconcile. The
 * server is stopped at the end.
 */
fun uploadExample(host: ReactHost, activity: MainActivity) {
  // This must come first so the work that run enqueues can actually execute.
  prepareWorkHost(activity.application)
  // The server caps chunks at 64 * 1024 = 65,536 bytes, below the 128 KiB the entries ask for.
  val server = UploadServer(maxChunkBytes = 64 * 1024)
  val tokens = server.issueTokens()
  val remoteSessionId = server.createSession()
  host.listeners += { event -> if (event.name == "onBackgroundUploadProgress") println("== upload event ${event.payload}") }
  val dir = File(activity.filesDir, "captures/local-1").apply { mkdirs() }
  // 200,000 bytes where byte i is (i * 31) % 251, for example i = 10 gives 59. The content is
  // fixed, so its sha256 is the same on every start.
  val video = File(dir, "video.mp4").apply { writeBytes(ByteArray(200_000) { (it * 31 % 251).toByte() }) }
  // Fifty NDJSON lines, for example {"t":2,"x":0.02} for t = 2.
  val ar = File(dir, "ar.ndjson").apply { writeText((0 until 50).joinToString("") { "{\"t\":$it,\"x\":${it * 0.01}}\n" }) }
  val manifest = File(dir, "manifest.json").apply { writeText("{\"localSessionId\":\"local-1\",\"files\":[\"video\",\"ar_sidecar\"]}") }
  // sizeBytes is read from the file when entry is called, so the files must be written before
  // this.
  fun entry(key: String, file: File, type: String) = mapOf(
    "key" to key, "uri" to "file://${file.absolutePath}", "fileName" to file.name, "contentType" to type,
    "sizeBytes" to file.length(), "chunkSizeBytes" to 128 * 1024,
  )
  // The token expiry is one hour ahead (3,600,000 ms). The two data files go in files, and the
  // manifest is passed separately.
  val config = mapOf(
    "localSessionId" to "local-1", "remoteSessionId" to remoteSessionId, "remoteProjectId" to "project-1",
    "email" to "field@example.com", "baseUrl" to server.baseUrl, "allowInsecureHttp" to true,
    "accessToken" to tokens.getString("accessToken"), "refreshToken" to tokens.getString("refreshToken"),
    "expiresAt" to System.currentTimeMillis() + 3_600_000, "captureGeneration" to 1,
    "files" to listOf(entry("video", video, "video/mp4"), entry("ar_sidecar", ar, "application/x-ndjson")),
    "manifest" to entry("manifest", manifest, "application/json"),
  )
  // Pumps the main looper until the promise settles, then await(0) returns its value. A
  // CodedException becomes a printed line, so a rejection does not end the example.
  fun settle(promise: HostPromise): Any? =
    try { pumpUntilSettled(promise).await(0) } catch (e: CodedException) { "rejected ${e.code}: ${e.message}" }
  println("== run: ${settle(host.call("OrisceneFieldCapture", "run", config))}")
  // Each stored upload is compared with the source file that has the same fileName in the capture
  // dir.
  for ((role, upload) in server.uploadsOf(remoteSessionId)) {
    val source = File(dir, upload.fileName).readBytes()
    println("== server stored $role: ${upload.bytes.size} bytes in ${upload.chunks.size} chunks, sha256 ${upload.actualSha256}, matches source ${upload.actualSha256 == UploadServer.hex(source)}")
  }
  // PUT requests are counted so the second run's count can be compared with this one.
  println("== session ${server.sessionStatus(remoteSessionId)}; chunk PUTs so far ${server.requests.count { it.startsWith("PUT") }}")
  println("== run again, same ids: ${settle(host.call("OrisceneFieldCapture", "run", config))}")
  println("== chunk PUTs after the second run ${server.requests.count { it.startsWith("PUT") }} (the server's completed uploads reused by idempotency key)")
  println("== consumeAuthUpdate: ${host.call("OrisceneFieldCapture", "consumeAuthUpdate").await()}")
  // Map plus replaces only localSessionId with whitespace; the rest of the config stays.
  println("== run, blank localSessionId: ${settle(host.call("OrisceneFieldCapture", "run", config + ("localSessionId" to " ")))}")
  // This run is not pumped before the cancel, so the cancel arrives while it is still pending.
  val running = host.call("OrisceneFieldCapture", "run", config + ("localSessionId" to "local-2"))
  println("== cancel local-2: ${host.call("OrisceneFieldCapture", "cancel", "local-2").await()}")
  println("== run local-2: ${settle(running)}")
  // Chunk 0 of capture-9 gets a journal entry in RECORDING. Chunk 1 below gets only a video file
  // in its chunk dir, the same layout the module's reconcile test expects to be reported for both
  // chunks.
  CapturePendingJournal.write(activity.filesDir, "capture-9", 0, 0, state = CaptureJournalState.RECORDING, videoPath = "in-flight.mp4")
  // The chunk dir may not exist yet, so it is created before the write.
  File(CapturePendingJournal.chunkDir(activity.filesDir, "capture-9", 0, 1), "video.mp4").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(2048))
  println("== reconcile: ${host.call("OrisceneFieldCapture", "reconcile").await()}")
  server.stop()
}

/**
 * What Robolectric's device lacks for WorkManager to run work as a phone would: the main process's name
 * (ApplicationInfo.processName, left null here; WorkManager schedules only in the main process) and a
 * validated network (the CONNECTED constraint needs NET_CAPABILITY_VALIDATED).
 */
fun prepareWorkHost(app: Application) {
  // The main process name is set to the package name, so WorkManager counts this process as the
  // main one.
  app.applicationInfo.processName = app.packageName
  val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
  // The network gets both INTERNET and VALIDATED, so the CONNECTED constraint is met.
  val capabilities = ShadowNetworkCapabilities.newInstance()
  shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
  shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
  // The capabilities are attached to whatever network Robolectric reports as active.
  shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

/** Runs the main looper, as the app's main thread would, until the promise settles (30 s at most). */
fun pumpUntilSettled(promise: HostPromise, until: () -> Boolean = { promise.isSettled }): HostPromise {
  // After 30,000 ms the loop stops and the promise is returned even if unsettled; the caller's
  // await then decides what happens.
  val deadline = System.currentTimeMillis() + 30_000
  // until defaults to the promise settling; runUntilRetry passes its own condition on the work
  // state instead.
  while (!until() && System.currentTimeMillis() < deadline) {
    shadowOf(Looper.getMainLooper()).idle()
    // The 10 ms pause lets WorkManager's and the server's threads make progress between idles of
    // the main looper.
    Thread.sleep(10)
  }
  return promise
}
