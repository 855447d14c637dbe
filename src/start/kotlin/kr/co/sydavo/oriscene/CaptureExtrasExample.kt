// The start's field-capture extras, as the JavaScript side would call them: sensor batches.
package kr.co.sydavo.oriscene

import android.hardware.Sensor
import android.hardware.SensorManager
import com.facebook.react.ReactHost
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock

fun captureExtrasExample(host: ReactHost, activity: MainActivity) {
  val module = "OrisceneFieldCapture"
  host.listeners += { event -> if (event.source === host.module(module).module) println("== event ${event.name}: ${event.payload}") }

  val sensorManager = shadowOf(host.context.getSystemService(SensorManager::class.java))
  val sensors = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD)
    .map { type -> ShadowSensor.newInstance(type).also(sensorManager::addSensor) }
  println("== sensorBatchStart: ${host.call(module, "sensorBatchStart", mapOf("batchIntervalMs" to 100)).await()}")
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
}
