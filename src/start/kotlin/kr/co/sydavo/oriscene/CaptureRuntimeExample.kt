// Issue 7's part of the start: the capture clock, thermal governor, performance intervals, IMU batches
// and RTK capabilities, called as the field-capture code calls them (the module does not expose them yet).
package kr.co.sydavo.oriscene

import android.hardware.Sensor
import android.hardware.SensorManager
import com.facebook.react.ReactHost
import kr.co.sydavo.oriscene.fieldcapture.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

fun captureRuntimeExample(host: ReactHost, activity: MainActivity) {
  ThermalGovernorTier.entries.forEach { println("== governor $it: ${CaptureThermalGovernor.resolve(it)}") }
  ThermalTier.entries.forEach { println("== DA3 $it: ${Da3ThermalPolicy.resolve(it)}") }
  CapturePerformanceMode.entries.forEach {
    println("== mode $it: depth ${depthRecordIntervalNs(it)} ns, mesh ${liveMeshIntervalNs(false, it)} ns, quality ${qualityAnalysisIntervalNs(false, it)} ns")
  }

  val clock = CaptureClockModel()
  clock.begin(elapsedRealtimeNs = 1_000_000L, sessionEpoch = 1L, rotationDegrees = 90)
  for (i in 0L until 5L) clock.record(CaptureClockSource.ARCORE_FRAME, i * 33_333_333L, 2_000_000L + i * 33_334_000L)
  clock.markBoundary(CaptureClockBoundaryReason.ROTATION_CHANGED, 200_000_000L, 166_666_665L, rotationDegrees = 0)
  clock.tryBeginFinalization(CaptureClockBoundaryReason.USER_STOPPED, 300_000_000L, null)
  clock.completeFinalization(success = true, elapsedRealtimeNs = 400_000_000L)
  println("== clock: ${clock.snapshot()}")

  val sensors = activity.getSystemService(SensorManager::class.java)
  val (accelerometer, gyroscope) = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE).map { ShadowSensor.newInstance(it).also(shadowOf(sensors)::addSensor) }
  val imu = NativeSensorBatchController(activity) { println("== IMU batch: $it") }
  println("== IMU start: ${imu.start(mapOf("batchIntervalMs" to 200))}")
  listOf(accelerometer to floatArrayOf(0f, 9.80665f, 0f), gyroscope to floatArrayOf(0.1f, 0f, 0f)).forEach { (sensor, values) ->
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(5_000_000L).setValues(values).build())
  }
  imu.stop()

  println("== RTK capabilities: ${RtkController(activity) { name, payload -> println("== RTK $name $payload") }.capabilities()}")
}
