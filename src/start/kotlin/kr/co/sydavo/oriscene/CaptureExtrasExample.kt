// The start's field-capture extras, as the JavaScript side would call them: the ARCore probe, RTK GNSS against
// the receiver and caster stand-ins, sensor batches, and the video inspection.
package kr.co.sydavo.oriscene

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import com.facebook.react.ReactHost
import gnss.GnssReceiver
import gnss.NtripCaster
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock

/**
 * Calls the module's probe, RTK, sensor batch and video inspection functions through the host and
 * prints each answer. A listener prints the module events they cause.
 */
fun captureExtrasExample(host: ReactHost, activity: MainActivity) {
  val module = "OrisceneFieldCapture"
  // Only events whose source is this module instance are printed here, which leaves the view's
  // events to the listener in arViewExample.
  host.listeners += { event -> if (event.source === host.module(module).module) println("== event ${event.name}: ${event.payload}") }

  val application = shadowOf(activity.application)
  // The probe runs once with camera permission granted and once with it denied, so the two answers
  // can be compared.
  application.grantPermissions(Manifest.permission.CAMERA)
  println("== probe, camera granted: ${host.call(module, "probe").await()}")
  application.denyPermissions(Manifest.permission.CAMERA)
  println("== probe, camera denied: ${host.call(module, "probe").await()}")

  println("== rtkCapabilities: ${host.call(module, "rtkCapabilities").await()}")
  // use closes the receiver and the caster when the block ends, even if a call throws.
  GnssReceiver(37.5665, 126.9780).use { receiver ->
    NtripCaster("ORISCENE", "surveyor", "secret").use { caster ->
      println("== rtkConnect: ${host.call(module, "rtkConnect", mapOf("host" to "127.0.0.1", "port" to receiver.port)).await()}")
      // The sleeps give the socket threads time to exchange data before the next call.
      Thread.sleep(500)
      val ntrip = mapOf("host" to "127.0.0.1", "port" to caster.port, "mountpoint" to "ORISCENE", "username" to "surveyor", "password" to "secret")
      val session = mapOf("correctionMode" to "app", "staleAfterSeconds" to 2, "ntrip" to ntrip)
      println("== rtkStartSession: ${host.call(module, "rtkStartSession", session).await()}")
      Thread.sleep(500)
      println("== testNtrip: ${host.call(module, "testNtrip", ntrip).await()}")
      // Adding a pair to the map replaces only the mountpoint key and keeps the rest of the NTRIP
      // config.
      println("== testNtrip, wrong mountpoint: ${host.call(module, "testNtrip", ntrip + ("mountpoint" to "NOPE")).await()}")
      Thread.sleep(200)
      println("== caster received: ${caster.requests.map { "${it.line} -> ${it.status}" }}, ${caster.ggaLines.size} GGA lines; sent ${caster.bytesSent} correction bytes")
      println("== receiver sent ${receiver.epochs} epochs (e.g. ${receiver.sentences(0)}), received ${receiver.correctionBytes().size} correction bytes")
      println("== rtkDisconnect: ${host.call(module, "rtkDisconnect").await()}")
    }
  }

  // Registers three shadow sensors so the sensor batcher finds them when it starts.
  val sensorManager = shadowOf(host.context.getSystemService(SensorManager::class.java))
  val sensors = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD)
    .map { type -> ShadowSensor.newInstance(type).also(sensorManager::addSensor) }
  println("== sensorBatchStart: ${host.call(module, "sensorBatchStart", mapOf("batchIntervalMs" to 100)).await()}")
  // Two steps, each sending one event per sensor with values built from its index and the step. At
  // step 1 the gyroscope gets 0.1, 9.80665 and 2 at a timestamp of 2,000,000 ns. Each step then
  // advances the clock by the 100 ms batch interval.
  repeat(2) { step ->
    sensors.forEachIndexed { index, sensor ->
      val values = floatArrayOf(0.1f * index, 9.80665f * step, 1f + index)
      sensorManager.sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1_000_000L * (step + 1)).build()
      )
    }
    ShadowSystemClock.advanceBy(Duration.ofMillis(100))
    Thread.sleep(50)
  }
  println("== sensorBatchStop: ${host.call(module, "sensorBatchStop").await()}")

  // The first chunk that the AR view example recorded, and a file that was never written.
  for (path in listOf("pending/example-session/segment-0/chunk-000/video.mp4", "captures/none.mp4")) {
    // The path under filesDir becomes a file URI string, the form inspectVideoEvidenceUri takes.
    val video = Uri.fromFile(File(activity.filesDir, path)).toString()
    println("== inspectVideoEvidenceUri($video): ${host.call(module, "inspectVideoEvidenceUri", video).await()}")
  }
}
