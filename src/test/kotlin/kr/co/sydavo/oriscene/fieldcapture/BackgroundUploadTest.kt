/*
 * Robolectric tests of background upload, run through the OrisceneFieldCapture module on the app's
 * React host and, below that, through UploadHttpClient, AuthState and BackgroundUploadCoordinator,
 * against a local UploadServer that caps chunks at 1000 bytes and files at 10,000 bytes. JUnit
 * creates a new instance for each test, so each test gets its own server, tokens and session from
 * the field initializers. setUp makes WorkManager able to run work, installs a fresh
 * WorkManagerImpl and collects every event payload. tearDown stops the server. Helpers write
 * seeded files, build file entries and run configs, pump a run until it settles, and turn a
 * rejection or a failure into its code or exception.
 */
package kr.co.sydavo.oriscene.fieldcapture

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import expo.modules.kotlin.HostPromise
import expo.modules.kotlin.exception.CodedException
import java.io.File
import kr.co.sydavo.oriscene.MainApplication
import kr.co.sydavo.oriscene.prepareWorkHost
import kr.co.sydavo.oriscene.pumpUntilSettled
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import oriscene.server.UploadServer

@RunWith(RobolectricTestRunner::class)
class BackgroundUploadTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * With these limits a 2,500-byte file is stored as 1000, 1000 and 500-byte chunks, and a
   * 20,000-byte file is refused as too large.
   */
  private val server = UploadServer(maxChunkBytes = 1000, maxFileBytes = 10_000)
  private val tokens = server.issueTokens()
  private val session = server.createSession()
  private val events = mutableListOf<Map<*, *>>()

  @Before
  fun setUp() {
    prepareWorkHost(app)
    // WorkManager keeps its instance in a static field, which outlives each test's Application here.
    WorkManagerImpl.setDelegate(WorkManagerImpl(app, app.workManagerConfiguration))
    // Every event payload is cast to a Map, so an event with some other payload would throw inside
    // the listener.
    app.reactHost.listeners += { event -> events += event.payload as Map<*, *> }
  }

  @After
  fun tearDown() = server.stop()

  /**
   * Byte i is (i * seed) % 253, so the content is fixed for a given seed and differs across seeds,
   * which keeps the sha256 values reproducible.
   */
  private fun file(name: String, size: Int, seed: Int = 7) =
    File(app.filesDir, name).apply { writeBytes(ByteArray(size) { (it * seed % 253).toByte() }) }

  private fun entry(key: String, file: File) = mapOf(
    "key" to key, "uri" to file.absolutePath, "fileName" to file.name, "contentType" to "application/octet-stream",
    "sizeBytes" to file.length(), "chunkSizeBytes" to 4096,
  )

  /**
   * There is no manifest or captureGeneration here. The tokens expire ten minutes ahead (600,000
   * ms), so a run is not expected to refresh before its requests.
   */
  private fun config(id: String, vararg files: Map<String, Any>) = mapOf(
    "localSessionId" to id, "remoteSessionId" to session, "remoteProjectId" to "p", "email" to "e@x",
    "baseUrl" to server.baseUrl, "allowInsecureHttp" to true, "accessToken" to tokens.getString("accessToken"),
    "refreshToken" to tokens.getString("refreshToken"), "expiresAt" to System.currentTimeMillis() + 600_000,
    "files" to files.toList(),
  )

  /**
   * Returns only after the promise settles or the 30 s pump limit runs out; the caller's await(0)
   * then yields the value or throws.
   */
  private fun run(config: Map<String, Any?>): HostPromise =
    pumpUntilSettled(app.reactHost.call("OrisceneFieldCapture", "run", config))

  /**
   * Maps a resolved promise to "resolved" and a rejected one to its error code, so asserts can
   * compare plain strings.
   */
  private fun rejection(promise: HostPromise): String =
    try { promise.await(0); "resolved" } catch (e: CodedException) { e.code }

  /** Runs the upload until its work has failed once and waits for its retry. */
  private fun runUntilRetry(config: Map<String, Any?>): WorkInfo {
    // The promise is not pumped on its own; the loop below pumps it until the work reaches the
    // state it waits for.
    val promise = app.reactHost.call("OrisceneFieldCapture", "run", config)
    // The work is looked up by the unique name built from the local session id, the same name the
    // run is expected to enqueue under.
    val name = BackgroundUploadCoordinator.uniqueWorkName(config["localSessionId"] as String)
    fun info() = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().singleOrNull()
    // Waits until the work is ENQUEUED again with at least one attempt behind it, meaning it ran,
    // failed and now waits for its retry.
    pumpUntilSettled(promise) { info()?.let { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 } == true }
    // A work retry does not settle the run; the promise stays pending while WorkManager waits to
    // try again.
    assertFalse(promise.isSettled)
    // If the wait timed out with no work info, the !! throws here.
    return info()!!
  }

  /**
   * The AuthState is built from a JSON holding the given tokens and expiry, together with
   * descriptor.json in filesDir; the token test reads that file back and expects the access token
   * masked there.
   */
  private fun client(accessToken: String, refreshToken: String, expiresAt: Long) = UploadHttpClient(
    server.baseUrl,
    AuthState(
      JSONObject().put("accessToken", accessToken).put("refreshToken", refreshToken).put("expiresAt", expiresAt),
      File(app.filesDir, "descriptor.json"), app,
    ),
    allowInsecureHttp = true,
  )

  /**
   * fail's AssertionError is not a BackgroundUploadException, so it escapes and ends the test when
   * the block returns normally. The extra throw only gives the try the Nothing type it needs to
   * match the catch.
   */
  private fun failure(block: () -> Unit): BackgroundUploadException =
    try { block(); fail("no error"); throw AssertionError() } catch (e: BackgroundUploadException) { e }

  @Test
  fun uploadThroughModuleReachesServerWithVerifiedHashes() {
    val video = file("video.mp4", 2500)
    val ar = file("ar.ndjson", 300, seed = 3)
    // A successful run resolves to a map whose integrity entry is checked for each file below.
    val result = run(config("L1", entry("video", video), entry("ar_sidecar", ar))).await(0) as Map<*, *>

    val integrity = result["integrity"] as Map<*, *>
    for ((key, source) in listOf("video" to video, "ar_sidecar" to ar)) {
      val stored = server.uploadsOf(session).getValue(key)
      assertTrue(stored.bytes.contentEquals(source.readBytes()))
      // Each file's integrity holds its size as an Int, the hex sha256 of the source bytes and
      // serverVerified true.
      assertEquals(mapOf("sizeBytes" to source.length().toInt(), "sha256" to UploadServer.hex(source.readBytes()), "serverVerified" to true), integrity[key])
    }
    assertEquals("uploaded", server.sessionStatus(session))
    // At least one progress event must report the uploading phase for L1.
    assertTrue(events.any { it["phase"] == "uploading" && it["localSessionId"] == "L1" })
    // The first consumeAuthUpdate returns the stored token update, and the next returns null, so
    // an update is handed out once.
    assertEquals(tokens.getString("accessToken"), (app.reactHost.call("OrisceneFieldCapture", "consumeAuthUpdate").await() as Map<*, *>)["accessToken"])
    assertNull(app.reactHost.call("OrisceneFieldCapture", "consumeAuthUpdate").await())
    // A whitespace-only session id with no files is rejected as an invalid config.
    assertEquals("BACKGROUND_UPLOAD_CONFIG_INVALID", rejection(run(config(" "))))
  }

  @Test
  fun cancelThroughModuleRejectsTheRunAndSendsNothing() {
    // The run is started but not pumped, so the cancel below arrives while it is still pending.
    val promise = app.reactHost.call("OrisceneFieldCapture", "run", config("L2", entry("video", file("v.mp4", 500))))
    assertEquals(true, app.reactHost.call("OrisceneFieldCapture", "cancel", "L2").await())
    assertEquals("BACKGROUND_UPLOAD_CANCELLED", rejection(pumpUntilSettled(promise)))
    assertTrue(server.requests.isEmpty())
    // The upload's working dir is left empty after a cancel; the !! fails the test if the dir
    // itself is missing.
    assertFalse(File(app.filesDir, "oriscene-background-upload").listFiles()!!.any())
  }

  @Test
  fun reconcileThroughModuleReportsInFlightAndOrphanChunks() {
    // Chunk 0 has a journal entry still in RECORDING. Chunk 1 below has only a video file in its
    // chunk dir.
    CapturePendingJournal.write(app.filesDir, "c", 0, 0, state = CaptureJournalState.RECORDING, videoPath = "v0")
    File(CapturePendingJournal.chunkDir(app.filesDir, "c", 0, 1).apply { mkdirs() }, "video.mp4").writeBytes(ByteArray(10))
    val rows = app.reactHost.call("OrisceneFieldCapture", "reconcile").await() as List<*>
    // Both chunks come back as ORPHAN_RECOVERABLE, but only chunk 1, which has no journal entry,
    // gets SYNTHESIZED_ORPHAN_RECOVERY as its stop outcome. The rows are compared as a set, so
    // their order does not matter.
    assertEquals(
      setOf(listOf(0, "ORPHAN_RECOVERABLE", null), listOf(1, "ORPHAN_RECOVERABLE", SYNTHESIZED_ORPHAN_RECOVERY)),
      rows.map { (it as Map<*, *>).let { row -> listOf(row["chunkIndex"], row["state"], row["stopOutcome"]) } }.toSet(),
    )
  }

  @Test
  fun chunksFollowServerLayoutResumeFromUploadedListAndShaMismatchRetries() {
    val video = file("video.mp4", 2500)
    // An expiry of Long.MAX_VALUE keeps the client from refreshing before its requests.
    val api = client(tokens.getString("accessToken"), tokens.getString("refreshToken"), Long.MAX_VALUE)
    // An earlier attempt stored chunk 1 (of the server's 1000-byte chunks) under the upload's idempotency key.
    fun preUpload(sessionId: String, localId: String, chunk1: ByteArray): String {
      // The upload is declared with the whole file's size and sha256, while only one of its chunks
      // is sent.
      val body = JSONObject(entry("video", video)).put("fileRole", "video").put("sha256", UploadServer.hex(video.readBytes()))
      // The key has the form mobile-upload-<localId>-video. The run is expected to send the same
      // key, so the server hands back this upload rather than creating a new one.
      val id = api.requestJson("POST", "/api/sessions/$sessionId/uploads", body, mapOf("Idempotency-Key" to "mobile-upload-$localId-video")).getString("id")
      // Only chunk 1 is sent, with the hex sha256 of its own bytes.
      api.putChunkStreamed("/api/uploads/$id/chunks/1", chunk1.size, UploadServer.hex(chunk1)) { it.write(chunk1) }
      return id
    }
    // Bytes 1000 to 1999 are chunk 1 of the server's 1000-byte layout, so this earlier chunk is
    // correct.
    val id = preUpload(session, "L3", video.readBytes().copyOfRange(1000, 2000))
    run(config("L3", entry("video", video))).await(0)
    // 2,500 bytes split as 1000, 1000 and 500.
    assertEquals(listOf(1000, 1000, 500), server.uploadsOf(session).getValue("video").chunks.values.map { it.size })
    // Chunk 1 was put by preUpload; the run then puts only chunks 0 and 2, skipping the chunk the
    // server already lists as uploaded.
    assertEquals(listOf(1, 0, 2).map { "PUT /api/uploads/$id/chunks/$it" }, server.requests.filter { it.startsWith("PUT") })

    // Chunk 1 from other bytes: the server's actualSha256 differs from the file's, so the work is retried.
    val other = server.createSession()
    // A chunk of 1000 zero bytes stands where chunk 1 of the file should be.
    preUpload(other, "L4", ByteArray(1000))
    // The mismatch fails the first attempt, and WorkManager re-enqueues the work for a retry
    // instead of failing it.
    assertEquals(WorkInfo.State.ENQUEUED to 1, runUntilRetry(config("L4", entry("video", video)) + ("remoteSessionId" to other)).let { it.state to it.runAttemptCount })
    // The sha256 the server computes over what it stored exists but differs from the file's.
    assertTrue(server.uploadsOf(other).getValue("video").actualSha256.let { it != null && it != UploadServer.hex(video.readBytes()) })
    // The session is not finalized while the upload is wrong.
    assertEquals("created", server.sessionStatus(other))
  }

  @Test
  fun tokensRefreshBeforeExpiryAndOnceOn401() {
    // Writes empty tokens with expiry 0, so an update from one step is not what the next step
    // reads.
    fun clearVault() = BackgroundUploadCoordinator.persistAuthVault(app, "", "", 0)
    // The client's expiry is only 20 s ahead, which the asserts below expect to trigger a refresh
    // before the finalize request.
    client(tokens.getString("accessToken"), tokens.getString("refreshToken"), System.currentTimeMillis() + 20_000)
      .requestJson("POST", "/api/sessions/$session/finalize", null)
    assertEquals(listOf("POST /api/auth/refresh", "POST /api/sessions/$session/finalize"), server.requests)
    // The refresh leaves a pending auth update whose access token differs from the original.
    assertTrue(BackgroundUploadCoordinator.consumeAuthUpdate(app)!!["accessToken"] != tokens.getString("accessToken"))
    // The descriptor file keeps only a masked access token.
    assertEquals("***", JSONObject(File(app.filesDir, "descriptor.json").readText()).getString("accessToken"))

    clearVault()
    // The server treats these tokens as already expired, while the client believes they never
    // expire. The first finalize therefore gets a 401, then a refresh is made and the finalize is
    // sent again.
    val expired = server.issueTokens(expiresInSeconds = 0)
    client(expired.getString("accessToken"), expired.getString("refreshToken"), Long.MAX_VALUE)
      .requestJson("POST", "/api/sessions/$session/finalize", null)
    // drop(2) skips the refresh and finalize of the first step.
    assertEquals(listOf("finalize", "refresh", "finalize"), server.requests.drop(2).map { it.substringAfterLast('/') })

    clearVault()
    // The server rejects the refresh token it does not know.
    val refusal = failure {
      client(expired.getString("accessToken"), "unknown", Long.MAX_VALUE).requestJson("POST", "/api/sessions/$session/finalize", null)
    }
    // The refresh's 401 (its error body unread by the JVM's HttpURLConnection in fixed-length mode) is retried.
    assertFalse(refusal.permanent)
    // The refresh was the last request, so the finalize is not sent again after a failed refresh.
    assertEquals("POST /api/auth/refresh", server.requests.last())

    // An update without a refresh token keeps the vault's.
    BackgroundUploadCoordinator.persistAuthVault(app, "access", "refresh", 1)
    // The update has no refreshToken key.
    BackgroundUploadCoordinator.storeAuthUpdate(app, JSONObject().put("accessToken", "access-2").put("expiresAt", 2))
    // Only the access token and expiry change; the vault's refresh token stays.
    assertEquals(Triple("access-2", "refresh", 2L), BackgroundUploadCoordinator.readAuthVault(app))
  }

  @Test
  fun serverRejectionsArePermanentOrRetriedByCode() {
    val api = client(tokens.getString("accessToken"), tokens.getString("refreshToken"), Long.MAX_VALUE)
    // A minimal upload body with a one-byte chunk size and a placeholder sha256. sizeBytes is
    // added separately in each request below.
    val body = JSONObject().put("fileName", "f").put("fileRole", "video").put("sha256", "x").put("chunkSizeBytes", 1)
    // The body is copied through toString, so the 20,000 size does not end up in the shared body.
    // That size is over the server's 10,000-byte file limit.
    val tooLarge = failure { api.requestJson("POST", "/api/sessions/$session/uploads", JSONObject(body.toString()).put("sizeBytes", 20_000), mapOf("Idempotency-Key" to "k1")) }
    // A too-large upload is permanent, under a code prefixed with PRESERVED_NEEDS_REPAIR.
    assertEquals("PRESERVED_NEEDS_REPAIR:UPLOAD_TOO_LARGE" to true, tooLarge.code to tooLarge.permanent)
    // This put changes the shared body. An unknown session gives SESSION_NOT_FOUND, which is
    // retried rather than permanent.
    val missing = failure { api.requestJson("POST", "/api/sessions/nope/uploads", body.put("sizeBytes", 1), mapOf("Idempotency-Key" to "k2")) }
    assertEquals("SESSION_NOT_FOUND" to false, missing.code to missing.permanent)

    // Through the worker: a permanent rejection fails the work; a vanished auxiliary file is skipped.
    val big = file("big.mp4", 20_000)
    // Through the module the same permanent rejection rejects the run instead of leaving the work
    // waiting for a retry.
    assertEquals("PRESERVED_NEEDS_REPAIR:UPLOAD_TOO_LARGE", rejection(run(config("L5", entry("video", big)))))
    // The file is deleted after it is written, and its entry would read length 0, so sizeBytes is
    // overridden to 100 to declare a size.
    val gone = file("gone.ndjson", 100).also { it.delete() }
    val result = run(config("L6", entry("video", file("v.mp4", 800)), entry("ar_sidecar", gone) + ("sizeBytes" to 100L))).await(0) as Map<*, *>
    // Only the video shows in integrity; the missing ar_sidecar is skipped without failing the
    // run.
    assertEquals(setOf("video"), (result["integrity"] as Map<*, *>).keys)
  }

  @Test
  fun uploadBaseUrlMustBeHttpsOrLoopbackHttpWhenAllowed() {
    // Across the cases below, https is accepted only as a bare origin, since a path, user info or
    // query each fail. http is accepted only for loopback hosts and only when the insecure flag is
    // set. A string that is not a URL fails either way.
    val allowed = { url: String, insecure: Boolean -> BackgroundUploadCoordinator.isAllowedUploadBaseUrl(url, insecure) }
    assertTrue(allowed("https://upload.example", false))
    assertTrue(allowed("http://127.0.0.1:8080/", true))
    assertTrue(allowed("http://localhost:8080", true))
    assertFalse(allowed("http://127.0.0.1:8080", false))
    assertFalse(allowed("http://upload.example", true))
    assertFalse(allowed("https://upload.example/api", false))
    assertFalse(allowed("https://user@upload.example", false))
    assertFalse(allowed("https://upload.example?x=1", false))
    assertFalse(allowed("not a url", true))
  }
}
