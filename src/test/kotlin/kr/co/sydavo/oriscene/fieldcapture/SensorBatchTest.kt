/*
 * Robolectric tests for two IMU batch controllers and for RTK capability reporting. Fake sensors
 * are registered with the shadow SensorManager, and events are pushed straight to the registered
 * listeners. The native controller emits timed batches on a looper thread named
 * "oriscene-imu-batch", which the test advances by hand, and its stop() flushes the remaining
 * samples as a final batch. The legacy controller emits its samples when it is stopped.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.GnssCapabilities
import android.location.LocationManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SensorBatchTest {
  private val app = RuntimeEnvironment.getApplication()
  private val sensors = app.getSystemService(SensorManager::class.java)

  /**
   * Returns the sensors in argument order, so the callers' destructuring picks them by position.
   */
  private fun addSensors(vararg types: Int) = types.map { ShadowSensor.newInstance(it).also(shadowOf(sensors)::addSensor) }

  /**
   * Every event carries accuracy 3 and whatever number of values the caller passes.
   */
  private fun send(sensor: Sensor, timestampNs: Long, vararg values: Float) =
    shadowOf(sensors).sendSensorEventToListeners(
      SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(timestampNs).setValues(values).setAccuracy(3).build()
    )

  @Test
  fun nativeControllerBatchesOnItsThreadAndFlushesOnStop() {
    val (accelerometer, gyroscope) = addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE)
    val batches = java.util.Collections.synchronizedList(mutableListOf<Map<String, Any?>>())
    val controller = NativeSensorBatchController(app) { batches += it }
    // The effective settings differ from the request: 1 µs sampling comes back as 10 000 µs and
    // the 5 000 ms batch interval as 1 000 ms. The maximum report latency of 1 000 000 µs equals
    // that 1 s interval. Only the two registered sensors are listed as active.
    val effective = controller.start(mapOf("samplingPeriodUs" to 1, "batchIntervalMs" to 5_000.0))
    assertEquals(
      mapOf("samplingPeriodUs" to 10_000, "batchIntervalMs" to 1_000L, "maximumReportLatencyUs" to 1_000_000, "activeSensors" to listOf("accelerometer", "gyroscope")),
      effective,
    )
    send(accelerometer, 1_234_567_890_123L, 19.6133f, 0f, -9.80665f)
    send(gyroscope, 1_234_567_900_000L, 0.5f, 0f, 0f, 0f)
    // Advancing the batch thread's looper by 1 s fires one timed batch holding the first two
    // samples, which becomes sequence "0".
    ShadowLooper.getAllLoopers().single { it.thread.name == "oriscene-imu-batch" }.let { shadowOf(it).idleFor(Duration.ofSeconds(1)) }
    send(gyroscope, 1_234_568_000_000L, 0f, 0f, 1f)
    // stop() flushes the third sample as sequence "1". The event sent after stop must not be
    // batched, which the single-sample check on batch 1 confirms.
    controller.stop()
    send(gyroscope, 1_234_569_000_000L, 0f, 0f, 2f)

    assertEquals(listOf("0", "1"), batches.map { it["sequence"] })
    val (acceleration, rotation) = (batches[0]["samples"] as List<*>).map { it as Map<*, *> }
    // Timestamps are sent as strings of the full nanosecond count, for example "1234567890123".
    assertEquals(listOf("accelerometer", "1234567890123", 3), listOf(acceleration["sensor"], acceleration["timestampNs"], acceleration["accuracy"]))
    // Acceleration in g; rotation passes through.
    assertEquals(listOf(2.0, -1.0, 0.5), listOf(acceleration["x"], acceleration["z"], rotation["x"]).map { Math.round((it as Double) * 1e6) / 1e6 })
    assertEquals(1, (batches[1]["samples"] as List<*>).size)
  }

  @Test
  fun controllersRefuseToStartWithoutAGyroscope() {
    addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)
    val native = NativeSensorBatchController(app) {}
    // Without a gyroscope the native controller throws with this message, the legacy one returns
    // false, and neither may leave a listener registered.
    assertEquals("REQUIRED_IMU_SENSOR_UNAVAILABLE", runCatching { native.start(emptyMap()) }.exceptionOrNull()?.message)
    assertFalse(SensorBatchController(app) {}.start())
    assertTrue(shadowOf(sensors).listeners.isEmpty())
  }

  @Test
  fun legacyControllerKeepsSiUnitsAndTimestampsInMilliseconds() {
    val (accelerometer) = addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE)
    val batches = mutableListOf<Map<String, Any?>>()
    val controller = SensorBatchController(app) { batches += it }
    assertTrue(controller.start())
    send(accelerometer, 1_234_567_890L, 9.80665f, 0f, 0f)
    controller.stop()
    val sample = (batches.single()["samples"] as List<*>).single() as Map<*, *>
    assertEquals(1, batches.single()["sampleCount"])
    // 1 234 567 890 ns becomes 1234.56789 ms, the raw nanoseconds are kept as a string, and x
    // stays at 9.80665 in m/s².
    assertEquals(listOf("accelerometer", 9.80665f.toDouble(), 1234.56789, "1234567890"), listOf(sample["sensor"], sample["x"], sample["monotonicTimestampMs"], sample["monotonicNs"]))
  }

  @Test
  fun rtkCapabilitiesReadTheGnssChipOnThisSdk() {
    val location = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    shadowOf(location).setGnssCapabilities(
      GnssCapabilities.Builder().setHasMeasurements(true).setHasNavigationMessages(false).setHasAccumulatedDeltaRange(1).build()
    )
    val capabilities = RtkController(app) { _, _ -> }.capabilities()
    assertEquals(
      listOf(true, false, true, true, false),
      listOf("rawMeasurementsAvailable", "navigationMessagesAvailable", "accumulatedDeltaRangeAvailable", "tcpSupported", "bleSupported").map { capabilities[it] },
    )
  }
}
