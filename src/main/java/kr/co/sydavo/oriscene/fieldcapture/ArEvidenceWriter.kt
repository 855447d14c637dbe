/*
 * Appends map payloads as JSON lines to a file on its own handler thread. Callers enqueue with
 * append from any thread into a bounded queue, and a full queue drops the payload and counts it. A
 * self-rescheduling task drains up to 32 entries every 16 ms. Close marks the writer as closing,
 * so new appends are refused and rescheduling stops. It then posts a final task that drains
 * everything left, flushes and closes the file. Close waits up to two seconds for that task, quits
 * the thread and returns how many payloads were written.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Opening the output stream in the constructor creates or truncates the file immediately.
 */
class ArEvidenceWriter(private val file: File, private val queueCapacity: Int = DEFAULT_QUEUE_CAPACITY) {
    private val thread = HandlerThread("OrisceneArEvidence").also { it.start() }
    private val handler = Handler(thread.looper)
    private val writer = BufferedWriter(
        OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8),
        65536,
    )
    private val queue = LinkedBlockingQueue<Map<String, Any>>(queueCapacity)
    private val samples = AtomicInteger(0)
    private val droppedSamples = AtomicInteger(0)
    private val closing = AtomicBoolean(false)
    @Volatile private var closed = false

    private val drainRunnable = object : Runnable {
        override fun run() {
            if (closed) return
            for (i in 0 until DRAIN_BATCH) {
                val entry = queue.poll() ?: break
                writePayload(entry)
            }
            // Once closing starts, the loop stops reposting itself and the final drain in close
            // takes over.
            if (!closing.get() && !closed) {
                handler.postDelayed(this, DRAIN_INTERVAL_MS)
            }
        }
    }

    init { handler.post(drainRunnable) }

    fun append(payload: Map<String, Any>) {
        if (closing.get() || closed) return
        // Offer never blocks the caller, so a slow disk shows up as dropped samples rather than a
        // stalled producer.
        if (!queue.offer(payload)) {
            droppedSamples.incrementAndGet()
            Log.w(TAG, "ORISCENE_STORAGE action=EVIDENCE_DROP queueDepth=$queueCapacity dropped=${droppedSamples.get()}")
        }
    }

    fun droppedSampleCount(): Int = droppedSamples.get()
    fun queueDepth(): Int = queue.size

    fun close(): Int {
        // Only the first close does the shutdown; later calls just return the current count.
        if (!closing.compareAndSet(false, true)) return samples.get()
        val latch = CountDownLatch(1)
        handler.post {
            try {
                var entry = queue.poll()
                while (entry != null) {
                    writePayload(entry)
                    entry = queue.poll()
                }
                // use closes the file even when the flush fails.
                writer.use { it.flush() }
            } catch (error: Exception) {
                Log.e(TAG, "ORISCENE_STORAGE action=EVIDENCE_CLOSE_FAILED", error)
            } finally {
                // Setting closed in finally stops any later writePayload from touching the closed
                // writer, even if the flush failed.
                closed = true
                latch.countDown()
            }
        }
        // If the wait times out, the returned count may not include entries the final task has yet
        // to write.
        latch.await(2, TimeUnit.SECONDS)
        thread.quitSafely()
        return samples.get()
    }

    fun uri(): String = Uri.fromFile(file).toString()

    private fun writePayload(payload: Map<String, Any>) {
        if (closed) return
        try {
            writer.write(JSONObject(payload).toString())
            writer.newLine()
            samples.incrementAndGet()
            // Flushing every 20 writes bounds how many lines sit only in the 64 KB buffer.
            if (samples.get() % 20 == 0) writer.flush()
        } catch (error: Exception) {
            Log.e(TAG, "ORISCENE_STORAGE action=EVIDENCE_WRITE_FAILED", error)
        }
    }

    companion object {
        private const val TAG = "ORISCENE_STORAGE"
        private const val DEFAULT_QUEUE_CAPACITY = 256
        private const val DRAIN_BATCH = 32
        private const val DRAIN_INTERVAL_MS = 16L
    }
}
