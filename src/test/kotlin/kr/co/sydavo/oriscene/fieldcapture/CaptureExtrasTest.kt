/*
 * Robolectric tests drive the React Native module named by MODULE through the app's ReactHost:
 * `call` invokes a module function by name and blocks on its result. A listener added when the
 * test is built copies every host event into `events`, and `states` and `batches` filter that list
 * by event name. A local GnssReceiver and NtripCaster, both reached over loopback TCP, give the
 * RTK and NTRIP tests real sockets. `RtkController` is also driven directly, through reflection,
 * to test its NMEA parsing. Video inspection runs against shadowed media APIs, and sensor batching
 * runs on an advanced shadow clock. The @After hook destroys the host and closes both sockets, so
 * tests do not share connections.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import com.facebook.react.ReactHost
import expo.modules.kotlin.exception.CodedException
import gnss.GnssReceiver
import gnss.NtripCaster
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import kr.co.sydavo.oriscene.MainApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class CaptureExtrasTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val host = app.reactHost
  /**
   * The listener is registered as the field is built, before any test body runs, so no event can
   * slip past it. Events arrive on other threads, so every read of the list locks on the same
   * list.
   */
  private val events = mutableListOf<ReactHost.Event>().also { list -> host.listeners += { synchronized(list) { list += it } } }
  private val sensorManager = shadowOf(app.getSystemService(SensorManager::class.java))

  private val receiver = GnssReceiver(37.5, 127.0, intervalMs = 20)
  private val caster = NtripCaster("ORISCENE", "surveyor", "secret")
  /**
   * The caster answers this config with status 200 further down, so the spaces around the username
   * do not stop the login. Tests build bad configs from this map by removing or replacing one key.
   */
  private val ntrip = mapOf("host" to "127.0.0.1", "port" to caster.port, "mountpoint" to "ORISCENE",
    "username" to " surveyor ", "password" to "secret")

  @After
  fun end() {
    host.destroy()
    receiver.close()
    caster.close()
  }

  /**
   * `await` blocks until the module resolves; a rejection surfaces as a thrown exception.
   */
  private fun call(function: String, vararg args: Any?) = host.call(MODULE, function, *args).await()

  /**
   * If the call resolves instead of rejecting, `exceptionOrNull` is null and the cast throws, so
   * the test errors out rather than passing.
   */
  private fun rejection(function: String, vararg args: Any?) =
    (runCatching { call(function, *args) }.exceptionOrNull() as CodedException).message

  /**
   * Payloads keep their emission order, which the whole-list assertions rely on.
   */
  private fun states() = synchronized(events) { events.filter { it.name == "onRtkStatusChanged" }.map { it.payload } }

  private fun connectReceiver() {
    call("rtkConnect", mapOf("transport" to "tcp", "host" to "127.0.0.1", "port" to receiver.port))
    // Two states means "connecting" and then the receiver's first reported state.
    waitFor { states().size == 2 }
  }

  @Test
  fun rtkReceiverSessionReportsStatesButNoPositionAsWrittenAndEndsWithTheReceiver() {
    val capabilities = call("rtkCapabilities") as Map<*, *>
    assertEquals(listOf(true, false, "unavailable"), listOf("tcpSupported", "bleSupported", "internalSolverState").map { capabilities[it] })
    connectReceiver()
    call("rtkStartSession", mapOf("correctionMode" to "receiver", "staleAfterSeconds" to 0.1))
    waitFor { receiver.epochs > 5 }
    // No GGA is ever parsed (the emptied sentence-type literals), so there is no position to go stale.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
    // The wall-clock sleep gives the module's background threads time to run after the shadow
    // clock jump.
    Thread.sleep(1_100)
    receiver.close()
    // Closing the receiver's socket is what produces the third state.
    waitFor { states().size == 3 }
    assertEquals(listOf("connecting", "single", "disconnected").map { mapOf("state" to it) }, states())
    assertFalse(events.any { it.name == "onRtkPosition" })
    // Once the receiver is gone, a session can no longer start.
    assertEquals("RTK_RECEIVER_NOT_CONNECTED", rejection("rtkStartSession", emptyMap<String, Any?>()))
  }

  @Test
  fun rtkConnectRejectsBadConfigsAndReportsAnUnreachableReceiver() {
    assertEquals("RTK_TRANSPORT_NOT_IMPLEMENTED:ble", rejection("rtkConnect", mapOf("transport" to "ble")))
    // 70 000 lies outside the TCP port range of 0 to 65 535, so the config is rejected before any
    // connect.
    assertEquals("RTK_RECEIVER_CONFIG_INVALID", rejection("rtkConnect", mapOf("host" to "127.0.0.1", "port" to 70_000)))
    // Binds an ephemeral port and closes it at once, giving a local port with nothing listening.
    val closedPort = ServerSocket(0).use { it.localPort }
    call("rtkConnect", mapOf("host" to "127.0.0.1", "port" to closedPort))
    waitFor { states().size == 2 }
    assertEquals(listOf(mapOf("state" to "connecting"), mapOf("state" to "error", "errorCode" to "RTK_RECEIVER_CONNECTION_FAILED")), states())
  }

  @Test
  fun ntripRequestsReachTheCasterButTheEmptiedReplyParsingFailsEveryStream() {
    connectReceiver()
    // Validation runs in this order: "app" mode with no ntrip map, then an unknown mode, then an
    // ntrip map without a mountpoint.
    assertEquals("RTK_NTRIP_CONFIG_REQUIRED", rejection("rtkStartSession", mapOf("correctionMode" to "app")))
    assertEquals("RTK_CORRECTION_MODE_INVALID", rejection("rtkStartSession", mapOf("correctionMode" to "rtcm")))
    assertEquals("RTK_NTRIP_CONFIG_INVALID", rejection("rtkStartSession", mapOf("correctionMode" to "app", "ntrip" to ntrip - "mountpoint")))
    call("rtkStartSession", mapOf("correctionMode" to "app", "ntrip" to ntrip))
    // Waits for both conditions, because the error state and the caster's record of the request
    // come from different threads.
    waitFor { states().size == 3 && caster.requests.isNotEmpty() }
    assertEquals(mapOf("state" to "error", "errorCode" to "RTK_NTRIP_STREAM_FAILED"), states().last())
    val request = caster.requests.single()
    // Header names are looked up in lower case, as the caster stores them.
    assertEquals(listOf("GET /ORISCENE HTTP/1.0", 200, "127.0.0.1", "NTRIP ORISCENE/1.0", "Ntrip/2.0", "close"),
      listOf(request.line, request.status) + listOf("host", "user-agent", "ntrip-version", "connection").map { request.headers[it] })
    Thread.sleep(300)
    // After 300 ms, no correction bytes have reached the receiver and no GGA lines have gone up to
    // the caster.
    assertEquals(listOf(0, 0), listOf(receiver.correctionBytes().size, caster.ggaLines.size))

    // The three probes are a valid config, a wrong password and a config without a host.
    val tests = listOf(ntrip, ntrip + ("password" to "wrong"), ntrip - "host").map { call("testNtrip", it) as Map<*, *> }
    // Only three requests arrive: the session's and the first two probes'. The host-less probe
    // never opens a socket.
    waitFor { caster.requests.size == 3 }
    // Sorted statuses: the session and the valid probe get 200, and the wrong password gets 401.
    assertEquals(listOf(200, 200, 401), caster.requests.map { it.status }.sorted())
    assertEquals(listOf(false, "connect", "RTK_NTRIP_CONNECT_FAILED", null, 0), tests[1].let { listOf(it[""], it["stage"], it["errorCode"], it["httpStatus"], it["bytesReceived"]) })
    assertEquals(tests[0], tests[1])
    assertEquals(listOf("config", "RTK_NTRIP_CONFIG_INVALID"), listOf(tests[2]["stage"], tests[2]["errorCode"]))
  }

  @Test
  fun nmeaChecksumFieldsAndFixQualityAsWritten() {
    // The status callback is a no-op because this test reads state through reflection.
    val rtk = RtkController(app) { _, _ -> }
    fun invoke(name: String, vararg args: Any?) =
      RtkController::class.java.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(rtk, *args)
    val gga = "\$GPGGA,092750.000,5321.6802,N,00630.3372,W,1,8,1.03,61.7,M,55.2,M,,*76"
    // A correct checksum passes and a wrong one fails. The sentence with its checksum cut off, and
    // the one left with a single hex digit, both come back true.
    assertEquals(listOf(true, false, true, true), listOf(gga, gga.replace("*76", "*77"), gga.substringBefore('*'), gga.dropLast(1))
      .map { invoke("checksumValid", it) })
    // Every sentence, GGA included, goes to the GST branch: fields 6-8 become the accuracies.
    invoke("processNmeaLine", "\$GPGST,092750.000,0.9,1.2,0.8,10.0,0.3,0.4,0.6*5C")
    // The last three fields, 0.3, 0.4 and 0.6, give a horizontal value of √(0.3² + 0.4²) = 0.5 and
    // a vertical value of 0.6.
    assertEquals(listOf(0.5, 0.6), listOf("horizontalAccuracyMeters", "verticalAccuracyMeters").map { accuracy(rtk, it) })
    invoke("processNmeaLine", gga)
    // The same fields of the GGA sentence, 1, 8 and 1.03, give √(1² + 8²) ≈ 8.0623, which rounds
    // to 8.062, and 1.03.
    assertEquals(listOf(8.062, 1.03), listOf("horizontalAccuracyMeters", "verticalAccuracyMeters").map { accuracy(rtk, it) })
    // Hemispheres are compared with emptied literals, so west and south come out positive too.
    assertEquals(6 + 30.3372 / 60, invoke("parseCoordinate", "00630.3372", "W", 3) as Double, 1e-9)
    // "53" with 2 degree digits leaves no minutes part, so no coordinate is returned.
    assertNull(invoke("parseCoordinate", "53", "N", 2))
    // Quality 0 yields no state at all.
    assertEquals(listOf("single", "", "fixed", "float", null), listOf(1, 2, 4, 5, 0).map { invoke("fixState", it) })
    rtk.destroy()
  }

  private fun accuracy(rtk: RtkController, name: String) =
    (RtkController::class.java.getDeclaredField(name).apply { isAccessible = true }.get(rtk) as Double?)?.round()

  @Test
  fun probeResolvesFromTheProbeCallback() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    // With the camera permission granted, the probe resolves with all three flags set.
    assertEquals(mapOf("arCoreAvailable" to true, "runtimeAvailable" to true, "depthAvailable" to true), call("probe"))
  }

  @Test
  fun videoInspectionFailureCodes() {
    // Reduces each result map to a fixed tuple: ok flag, error code, file size and inspection
    // mode.
    fun inspect(uri: String) = (call("inspectVideoEvidenceUri", uri) as Map<*, *>).let { listOf(it["ok"], it["errorCode"], it["sizeBytes"], it["inspectionMode"]) }
    // Files hold only zero bytes; the shadowed metadata and tracks below are the only media
    // content.
    fun file(name: String, size: Int) = File(app.filesDir, name).apply { writeBytes(ByteArray(size)) }.absolutePath
    fun metadata(path: String, width: String, durationMs: String) = listOf(
      MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to width, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "480",
      MediaMetadataRetriever.METADATA_KEY_DURATION to durationMs,
    ).forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path), key, value) }
    fun track(path: String, mime: String, bytes: Int) =
      ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }, ByteArray(bytes))

    // A missing file reports size 0 and never gets past a metadata-only inspection.
    assertEquals(listOf(false, "VIDEO_FILE_MISSING", 0L, "METADATA_ONLY"), inspect(File(app.filesDir, "none.mp4").path))
    assertEquals(listOf(false, "VIDEO_OUTPUT_INCOMPLETE", 1_023L, "METADATA_ONLY"), inspect("file://" + file("short.mp4", 1_023)))
    val noSize = file("nosize.mp4", 2_048).also { metadata(it, "0", "3000") }
    // A width of "0" fails the metadata check even though the size is enough.
    assertEquals(listOf(false, "VIDEO_OUTPUT_INCOMPLETE", 2_048L, "METADATA_ONLY"), inspect(noSize))
    val audio = file("audio.mp4", 2_048).also { metadata(it, "640", "3000"); track(it, "audio/mp4a-latm", 4_096) }
    // An extractor that offers only an audio track gives a track error, not an incompleteness
    // error.
    assertEquals(listOf(false, "VIDEO_TRACK_MISSING", 2_048L, "METADATA_ONLY"), inspect(audio))
    val video = file("video.mp4", 2_048).also { metadata(it, "640", "3000"); track(it, "video/avc", 4_096) }
    // Only a file with a video track reaches the "TRACK_SAMPLED" mode with no error code.
    assertEquals(listOf(true, null, 2_048L, "TRACK_SAMPLED"), inspect(video))
    // A content URI with nothing behind it reports size 0.
    assertEquals(listOf(false, "VIDEO_OUTPUT_INCOMPLETE", 0L, "METADATA_ONLY"), inspect("content://media/external/video/7"))
  }

  /**
   * The sensor has to be added to the shadow manager before the module starts, or the module
   * cannot find it.
   */
  private fun sensor(type: Int) = ShadowSensor.newInstance(type).also(sensorManager::addSensor)

  private fun send(sensor: Sensor, timestampNs: Long, vararg values: Float) =
    sensorManager.sendSensorEventToListeners(
      SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(timestampNs).build(),
    )

  @Suppress("UNCHECKED_CAST")
  private fun batches() = synchronized(events) { events.filter { it.name == "onSensorBatch" }.map { it.payload as Map<String, Any?> } }

  @Test
  fun sensorBatchesGoOutAsModuleEventsKeepingTheNewest600SamplesAndSkippingEmptyTicks() {
    val accelerometer = sensor(Sensor.TYPE_ACCELEROMETER)
    sensor(Sensor.TYPE_GYROSCOPE)
    call("sensorBatchStart", mapOf("batchIntervalMs" to 100))
    // 601 samples go into one interval; the batch keeps the newest 600, timestamps 2 through 601,
    // and drops sample 1.
    for (timestamp in 1L..601L) send(accelerometer, timestamp, 0f, 0f, 0f)
    // Moving the shadow clock one interval ahead triggers the first flush.
    ShadowSystemClock.advanceBy(Duration.ofMillis(100))
    waitFor { batches().isNotEmpty() }
    ShadowSystemClock.advanceBy(Duration.ofMillis(100))
    // A second interval passes with no new samples; the sleep lets that tick run, and `single()`
    // proves it sent no empty batch.
    Thread.sleep(100)
    val samples = batches().single()["samples"] as List<Map<*, *>>
    // Timestamps come back as strings, not numbers.
    assertEquals(listOf(600, "2", "601"), listOf(samples.size, samples.first()["timestampNs"], samples.last()["timestampNs"]))
    send(accelerometer, 602L, 0f, 0f, 0f)
    call("sensorBatchStop")
    // Stopping flushes the one pending sample as batch "1", so sequence numbers rise by one per
    // batch sent.
    assertEquals(listOf("0", "1"), batches().map { it["sequence"] })
  }

  /**
   * Polls every 10 ms for up to 5 s of wall time. On timeout it returns silently, leaving the next
   * assertion to report the failure.
   */
  private fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
  }

  /**
   * For example, 8.0623 × 1 000 = 8 062.3, which rounds to 8 062 and gives back 8.062.
   */
  private fun Double.round() = Math.round(this * 1_000) / 1_000.0

  private companion object {
    const val MODULE = "OrisceneFieldCapture"
  }
}
