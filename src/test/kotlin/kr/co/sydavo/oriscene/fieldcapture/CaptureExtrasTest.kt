package kr.co.sydavo.oriscene.fieldcapture

import android.hardware.Sensor
import android.hardware.SensorManager
import com.facebook.react.ReactHost
import expo.modules.kotlin.exception.CodedException
import java.time.Duration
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class CaptureExtrasTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  private val host = app.reactHost
  private val events = mutableListOf<ReactHost.Event>().also { list -> host.listeners += { synchronized(list) { list += it } } }
  private val sensorManager = shadowOf(app.getSystemService(SensorManager::class.java))

  @After
  fun end() = host.destroy()

  private fun call(function: String, vararg args: Any?) = host.call(MODULE, function, *args).await()

  private fun sensor(type: Int) = ShadowSensor.newInstance(type).also(sensorManager::addSensor)

  private fun send(sensor: Sensor, timestampNs: Long, vararg values: Float) =
    sensorManager.sendSensorEventToListeners(
      SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(timestampNs).build(),
    )

  @Suppress("UNCHECKED_CAST")
  private fun batches() = synchronized(events) { events.filter { it.name == "onSensorBatch" }.map { it.payload as Map<String, Any?> } }

  @Test
  fun sensorBatchesClampTheConfigConvertAccelerationToGAndFlushOnStop() {
    val accelerometer = sensor(Sensor.TYPE_ACCELEROMETER)
    val gyroscope = sensor(Sensor.TYPE_GYROSCOPE)
    val effective = call("sensorBatchStart", mapOf("samplingPeriodUs" to 1, "batchIntervalMs" to 5_000)) as Map<*, *>
    assertEquals(
      mapOf("samplingPeriodUs" to 10_000, "batchIntervalMs" to 1_000L, "maximumReportLatencyUs" to 1_000_000,
        "activeSensors" to listOf("accelerometer", "gyroscope")),
      effective,
    )
    send(accelerometer, 7L, 0f, 19.6133f, -9.80665f)
    send(gyroscope, 8L, 0.5f, 1f, 2f)
    call("sensorBatchStop")
    val batch = batches().single()
    assertEquals("0", batch["sequence"])
    val (acceleration, rotation) = batch["samples"] as List<Map<*, *>>
    assertEquals(listOf("accelerometer", "7", 2.0, -1.0), listOf(acceleration["sensor"], acceleration["timestampNs"],
      (acceleration["y"] as Double).round(), (acceleration["z"] as Double).round()))
    assertEquals(listOf(0.5, 1.0, 2.0), listOf(rotation["x"], rotation["y"], rotation["z"]))
  }

  @Test
  fun sensorBatchesKeepTheNewest600SamplesAndSkipEmptyTicks() {
    val accelerometer = sensor(Sensor.TYPE_ACCELEROMETER)
    sensor(Sensor.TYPE_GYROSCOPE)
    call("sensorBatchStart", mapOf("batchIntervalMs" to 100))
    for (timestamp in 1L..601L) send(accelerometer, timestamp, 0f, 0f, 0f)
    ShadowSystemClock.advanceBy(Duration.ofMillis(100))
    waitFor { batches().isNotEmpty() }
    ShadowSystemClock.advanceBy(Duration.ofMillis(100))
    Thread.sleep(100)
    val samples = batches().single()["samples"] as List<Map<*, *>>
    assertEquals(listOf(600, "2", "601"), listOf(samples.size, samples.first()["timestampNs"], samples.last()["timestampNs"]))
    send(accelerometer, 602L, 0f, 0f, 0f)
    call("sensorBatchStop")
    assertEquals(listOf("0", "1"), batches().map { it["sequence"] })
  }

  @Test
  fun sensorBatchesWithoutAGyroscopeAreRejectedAndLeaveNoListener() {
    sensor(Sensor.TYPE_ACCELEROMETER)
    val error = runCatching { call("sensorBatchStart", emptyMap<String, Any?>()) }.exceptionOrNull() as CodedException
    assertEquals("REQUIRED_IMU_SENSOR_UNAVAILABLE", error.message)
    assertTrue(sensorManager.listeners.isEmpty())
    assertFalse(batches().any())
  }

  private fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(10)
  }

  private fun Double.round() = Math.round(this * 1_000) / 1_000.0

  private companion object {
    const val MODULE = "OrisceneFieldCapture"
  }
}
