/*
 * Collects accelerometer, gyroscope and, when present, magnetometer readings on a dedicated
 * HandlerThread and hands them to emitBatch in batches. onSensorChanged converts each event into a
 * map and appends it to a bounded pending list guarded by the lock. A repeating runnable on the
 * same handler drains that list every 200 ms. Call start before any samples flow. stop unregisters
 * the listener, cancels the runnable, flushes the leftover samples and quits the thread, after
 * which start can be called again.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class SensorBatchController(
  context: Context,
  private val emitBatch: (Map<String, Any?>) -> Unit,
) : SensorEventListener {
  private val sensorManager = context.getSystemService(SensorManager::class.java)
  private val lock = ReentrantLock()
  private val pending = ArrayList<Map<String, Any?>>(64)
  /**
   * Captured once at construction. Adding it to an event time in elapsed-realtime milliseconds
   * gives approximate wall-clock milliseconds.
   */
  private val wallClockOffsetMs = System.currentTimeMillis() - SystemClock.elapsedRealtime()
  private var thread: HandlerThread? = null
  private var handler: Handler? = null
  private var running = false

  fun start(): Boolean {
    if (running) return true
    val manager = sensorManager ?: return false
    val sensors = listOfNotNull(
      manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
      manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
      manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
    )
    // Accelerometer and gyroscope are required; the magnetometer is registered only if the device
    // has one.
    if (sensors.none { it.type == Sensor.TYPE_ACCELEROMETER } ||
      sensors.none { it.type == Sensor.TYPE_GYROSCOPE }
    ) {
      return false
    }
    val sensorThread = HandlerThread("OrisceneSensors").also { it.start() }
    val sensorHandler = Handler(sensorThread.looper)
    thread = sensorThread
    handler = sensorHandler
    // running is set before registering so that events arriving immediately are not dropped by
    // onSensorChanged.
    running = true
    // all stops at the first failed registration, and stop then unregisters whatever had already
    // been registered.
    val registered = sensors.all { sensor ->
      manager.registerListener(
        this,
        sensor,
        SENSOR_INTERVAL_US,
        sensorHandler,
      )
    }
    if (!registered) {
      stop()
      return false
    }
    sensorHandler.postDelayed(flushRunnable, BATCH_INTERVAL_MS)
    Log.i(TAG, "native IMU batching started intervalUs=$SENSOR_INTERVAL_US batchMs=$BATCH_INTERVAL_MS")
    return true
  }

  fun stop() {
    if (!running && thread == null) return
    running = false
    sensorManager?.unregisterListener(this)
    // The repeating flush is cancelled first, then flush is called directly, so the remaining
    // samples are emitted on the caller's thread before the handler thread quits.
    handler?.removeCallbacksAndMessages(null)
    flush()
    thread?.quitSafely()
    thread = null
    handler = null
    Log.i(TAG, "native IMU batching stopped")
  }

  override fun onSensorChanged(event: SensorEvent) {
    // Events with fewer than three values are ignored because x, y and z are read unconditionally
    // below.
    if (!running || event.values.size < 3) return
    val sensorName = when (event.sensor.type) {
      Sensor.TYPE_ACCELEROMETER -> "accelerometer"
      Sensor.TYPE_GYROSCOPE -> "gyroscope"
      Sensor.TYPE_MAGNETIC_FIELD -> "magnetometer"
      else -> return
    }
    val monotonicTimestampMs = event.timestamp / 1_000_000.0
    val wallTimestampMs = wallClockOffsetMs + (event.timestamp / 1_000_000L)
    val sample = mapOf(
      "timestampMs" to wallTimestampMs.toDouble(),
      "monotonicTimestampMs" to monotonicTimestampMs,
      "monotonicNs" to event.timestamp.toString(),
      "sensor" to sensorName,
      "x" to event.values[0].toDouble(),
      "y" to event.values[1].toDouble(),
      "z" to event.values[2].toDouble(),
    )
    lock.withLock {
      // At a nominal 20 ms per sensor, three sensors give about 150 samples per second, so 600
      // covers roughly four seconds. Beyond that, the oldest sample is dropped.
      if (pending.size >= MAX_PENDING_SAMPLES) {
        pending.removeAt(0)
      }
      pending.add(sample)
    }
  }

  override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

  private val flushRunnable = object : Runnable {
    override fun run() {
      flush()
      if (running) {
        handler?.postDelayed(this, BATCH_INTERVAL_MS)
      }
    }
  }

  private fun flush() {
    // The list is copied and cleared under the lock, then emitted outside it so that emitBatch
    // cannot stall sensor callbacks. An empty list returns without emitting anything.
    val batch = lock.withLock {
      if (pending.isEmpty()) return
      ArrayList(pending).also { pending.clear() }
    }
    emitBatch(
      mapOf(
        "samples" to batch,
        "sampleCount" to batch.size,
        "emittedAtMs" to System.currentTimeMillis().toDouble(),
      ),
    )
  }

  companion object {
    private const val TAG = "OriscenePerf"
    private const val SENSOR_INTERVAL_US = 20_000
    private const val BATCH_INTERVAL_MS = 200L
    private const val MAX_PENDING_SAMPLES = 600
  }
}
