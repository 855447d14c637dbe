/*
 * Streams accelerometer, gyroscope and, when present, magnetometer readings on a dedicated handler
 * thread. Each reading is buffered as a map, and the buffered readings are handed to emitBatch in
 * timed batches. start first ends any earlier session through stop, clamps the config values,
 * registers the listeners on the worker thread's looper and schedules flushRunnable, which reposts
 * itself every batchIntervalMs while running is true. Sensor callbacks and flushes share
 * pendingSamples under samplesLock. stop unregisters the listeners, emits whatever is still
 * buffered and quits the thread.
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
import java.util.concurrent.atomic.AtomicLong

internal class NativeSensorBatchController(
    context: Context,
    private val emitBatch: (Map<String, Any?>) -> Unit,
) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val samplesLock = Any()
    private val pendingSamples = ArrayList<Map<String, Any?>>(48)
    private val sequence = AtomicLong(0)
    private var workerThread: HandlerThread? = null
    private var workerHandler: Handler? = null
    private var batchIntervalMs = DEFAULT_BATCH_INTERVAL_MS

    @Volatile
    private var running = false

    fun start(config: Map<String, Any?>): Map<String, Any?> {
        stop()
        // Missing or non-numeric values fall back to the default and are then clamped, so 5_000
        // becomes 10_000 µs and 500_000 becomes 100_000 µs.
        val samplingPeriodUs = config.intValue("samplingPeriodUs", DEFAULT_SAMPLING_PERIOD_US)
            .coerceIn(MIN_SAMPLING_PERIOD_US, MAX_SAMPLING_PERIOD_US)
        batchIntervalMs = config.longValue("batchIntervalMs", DEFAULT_BATCH_INTERVAL_MS)
            .coerceIn(MIN_BATCH_INTERVAL_MS, MAX_BATCH_INTERVAL_MS)
        // The default latency is the batch interval in microseconds, so 200 ms gives 200_000 µs; a
        // negative supplied value becomes 0.
        val maximumReportLatencyUs = config.intValue(
            "maximumReportLatencyUs",
            (batchIntervalMs * 1_000L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt(),
        ).coerceAtLeast(0)
        val thread = HandlerThread("oriscene-imu-batch").also { it.start() }
        val handler = Handler(thread.looper)
        workerThread = thread
        workerHandler = handler
        running = true
        // The sequence restarts at 0 for each session, so the first emitted batch carries "0".
        sequence.set(0)
        val active = mutableListOf<String>()
        register(Sensor.TYPE_ACCELEROMETER, "accelerometer", samplingPeriodUs, maximumReportLatencyUs, handler, active)
        register(Sensor.TYPE_GYROSCOPE, "gyroscope", samplingPeriodUs, maximumReportLatencyUs, handler, active)
        register(Sensor.TYPE_MAGNETIC_FIELD, "magnetometer", samplingPeriodUs, maximumReportLatencyUs, handler, active)
        // The magnetometer is optional. If either required sensor is missing, stop tears down the
        // thread already started before error throws IllegalStateException.
        if ("accelerometer" !in active || "gyroscope" !in active) {
            stop()
            error("REQUIRED_IMU_SENSOR_UNAVAILABLE")
        }
        handler.postDelayed(flushRunnable, batchIntervalMs)
        return mapOf(
            "samplingPeriodUs" to samplingPeriodUs,
            "batchIntervalMs" to batchIntervalMs,
            "maximumReportLatencyUs" to maximumReportLatencyUs,
            "activeSensors" to active,
        )
    }

    fun stop() {
        // start always calls stop, so this early return makes stop a no-op when no session exists.
        if (!running && workerThread == null) return
        running = false
        workerHandler?.removeCallbacks(flushRunnable)
        sensorManager.unregisterListener(this)
        // Emits the remaining samples before the thread quits; here flush runs on the caller's
        // thread, not the worker.
        flush()
        workerThread?.quitSafely()
        workerHandler = null
        workerThread = null
    }

    private val flushRunnable = object : Runnable {
        override fun run() {
            if (!running) return
            flush()
            // Reposting after each flush gives a fixed delay between flushes, and it reads
            // batchIntervalMs again each time.
            workerHandler?.postDelayed(this, batchIntervalMs)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Events that arrive after stop, and events with fewer than three values, are dropped.
        if (!running || event.values.size < 3) return
        val sensor = when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> "accelerometer"
            Sensor.TYPE_GYROSCOPE -> "gyroscope"
            Sensor.TYPE_MAGNETIC_FIELD -> "magnetometer"
            else -> return
        }
        val sample = mapOf(
            "sensor" to sensor,
            "timestampNs" to event.timestamp.toString(),
            "x" to normalizeSensorAxis(event.sensor.type, event.values[0]),
            "y" to normalizeSensorAxis(event.sensor.type, event.values[1]),
            "z" to normalizeSensorAxis(event.sensor.type, event.values[2]),
            "accuracy" to event.accuracy,
        )
        synchronized(samplesLock) {
            pendingSamples.add(sample)
            // Only the newest 600 samples are kept; at 601 buffered samples, the oldest one is
            // removed.
            if (pendingSamples.size > MAX_PENDING_SAMPLES) {
                pendingSamples.subList(0, pendingSamples.size - MAX_PENDING_SAMPLES).clear()
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    private fun register(
        type: Int,
        name: String,
        samplingPeriodUs: Int,
        maximumReportLatencyUs: Int,
        handler: Handler,
        active: MutableList<String>,
    ) {
        val sensor = sensorManager.getDefaultSensor(type) ?: return
        // Only sensors that exist and register successfully are added to activeSensors; a missing
        // sensor is skipped without error.
        if (sensorManager.registerListener(this, sensor, samplingPeriodUs, maximumReportLatencyUs, handler)) {
            active += name
        }
    }

    private fun flush() {
        val batch = synchronized(samplesLock) {
            // An empty buffer emits nothing and does not consume a sequence number.
            if (pendingSamples.isEmpty()) return
            // The buffer is copied and cleared under the lock, so emitBatch runs without holding
            // it.
            ArrayList(pendingSamples).also { pendingSamples.clear() }
        }
        emitBatch(
            mapOf(
                "sequence" to sequence.getAndIncrement().toString(),
                "anchorElapsedRealtimeNs" to SystemClock.elapsedRealtimeNanos().toString(),
                "anchorUtcTimestampMs" to System.currentTimeMillis().toDouble(),
                "samples" to batch,
            ),
        )
    }

    /**
     * Non-Number values fall back to the default, and fractional numbers are truncated by toInt.
     */
    private fun Map<String, Any?>.intValue(name: String, fallback: Int): Int =
        (get(name) as? Number)?.toInt() ?: fallback

    private fun Map<String, Any?>.longValue(name: String, fallback: Long): Long =
        (get(name) as? Number)?.toLong() ?: fallback

    private companion object {
        const val MIN_SAMPLING_PERIOD_US = 10_000
        const val DEFAULT_SAMPLING_PERIOD_US = 20_000
        const val MAX_SAMPLING_PERIOD_US = 100_000
        const val MIN_BATCH_INTERVAL_MS = 100L
        const val DEFAULT_BATCH_INTERVAL_MS = 200L
        const val MAX_BATCH_INTERVAL_MS = 1_000L
        const val MAX_PENDING_SAMPLES = 600
    }
}

const val STANDARD_GRAVITY_METERS_PER_SECOND_SQUARED: Double = 9.80665

// Accelerometer readings are converted from m/s² to units of g.
fun normalizeSensorAxis(sensorType: Int, value: Float): Double =
    if (sensorType == Sensor.TYPE_ACCELEROMETER) {
        // For example, a reading of 9.80665 m/s² becomes 1.0.
        value / STANDARD_GRAVITY_METERS_PER_SECOND_SQUARED
    } else {
        value.toDouble()
    }
