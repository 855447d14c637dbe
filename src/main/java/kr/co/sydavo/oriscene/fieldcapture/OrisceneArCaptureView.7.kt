package kr.co.sydavo.oriscene.fieldcapture

import android.annotation.SuppressLint
import android.content.Context
import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.util.Log
import expo.modules.kotlin.Promise
import expo.modules.kotlin.views.ExpoView
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

@SuppressLint("ViewConstructor")
class OrisceneArCaptureView(context: Context) : ExpoView(context), GLSurfaceView.Renderer {
    @Volatile private var chunkCameraFrameCount: Long = 0L
    @Volatile private var chunkCameraTimestampRegressionCount: Long = 0L
    private var pendingStopTrigger: CaptureStopTrigger = CaptureStopTrigger.USER

    @Volatile private var chunkRecordingStartElapsedRealtimeNs: Long = 0L

    private var physicalChunkIndex: Int = 0
    private val completedPhysicalChunks = mutableListOf<Map<String, Any?>>()
    /**
     * The count is changed under rotateInspectGate so waiters can rely on wait and notifyAll.
     */
    private val rotateInspectPending = AtomicInteger(0)
    private val rotateInspectGate = Object()

    private var recordPromise: Promise? = null

    companion object {
        /** Restarts MP4 recording for the next chunk; returns the failure, or null on success. */
        private fun attemptRestartOnGl(view: OrisceneArCaptureView, segmentIndex: Int): Exception? {
            return try {
                // Passes resetWorldGate = false because the next chunk continues the same logical
                // segment.
                view.beginMp4RecordingOnGlThread(resetWorldGate = false)
                // Each new chunk starts with the USER trigger, so the previous chunk's stop
                // trigger does not carry over.
                view.pendingStopTrigger = CaptureStopTrigger.USER
                view.scheduleRecordingTimers(resetLogicalMax = false)
                CaptureRuntimeState.setRecordingActive(true)
                Log.i("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=CHUNK_NEXT_STARTED chunkIndex=${view.physicalChunkIndex} logicalSegmentIndex=$segmentIndex")
                null
            } catch (error: Exception) {
                Log.e("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=CHUNK_ROTATE_RESTART_FAILED", error)
                error
            }
        }

        /**
         * Restarts recording, retrying once after entering capture recovery. If both attempts fail,
         * the pending record promise is rejected. Always releases [restartLatch].
         */
        private fun rotatePhysicalChunkOffGlThreadLatched(
            restartError: Ref.ObjectRef<Exception?>,
            view: OrisceneArCaptureView,
            restartLatch: CountDownLatch,
            segmentIndex: Int,
        ) {
            try {
                restartError.element = attemptRestartOnGl(view, segmentIndex)
                if (restartError.element != null) {
                    // The second attempt runs only after entering capture recovery.
                    CaptureRuntimeState.beginCaptureRecovery()
                    Log.w("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=CHUNK_ROTATE_RECOVERY chunkIndex=${view.physicalChunkIndex}")
                    restartError.element = attemptRestartOnGl(view, segmentIndex)
                }
                if (restartError.element != null) {
                    val pending = view.recordPromise
                    // Cleared before rejecting so the promise is settled once and not reused by a
                    // later stop.
                    view.recordPromise = null
                    CaptureRuntimeState.markIdle()
                    pending?.reject("AR_CHUNK_ROTATE_FAILED", restartError.element!!.message, restartError.element)
                }
            } finally {
                // Released in finally so a thread waiting on the latch never hangs, even if
                // restart or rejection throws.
                restartLatch.countDown()
            }
        }
    }

    @Volatile private var chunkFirstCameraTimestampNs: Long = 0L

    @Volatile private var chunkLastCameraTimestampNs: Long = 0L

    @Volatile private var chunkRecordingStopElapsedRealtimeNs: Long = 0L

    private fun beginRotateInspect() {
        synchronized(rotateInspectGate) {
            rotateInspectPending.incrementAndGet()
        }
    }

    private fun endRotateInspect() {
        synchronized(rotateInspectGate) {
            // Clamped at zero so an unmatched end cannot leave the count negative and let a later
            // begin go unnoticed by the barrier.
            rotateInspectPending.updateAndGet { value -> (value - 1).coerceAtLeast(0) }
            // Wakes the barrier in awaitRotateInspectBarrier so it rechecks the count.
            rotateInspectGate.notifyAll()
        }
    }

    /**
     * Blocks until all pending rotate inspections have ended or the timeout elapses.
     */
    private fun awaitRotateInspectBarrier(timeoutMs: Long = 20_000L) {
        synchronized(rotateInspectGate) {
            // The deadline is fixed once, so wakeups never extend the total wait; woken after 5000
            // ms of a 20000 ms timeout, it waits at most 15000 ms more.
            val deadline = SystemClock.elapsedRealtime() + timeoutMs
            while (rotateInspectPending.get() > 0) {
                val remain = deadline - SystemClock.elapsedRealtime()
                if (remain <= 0L) {
                    Log.w("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=ROTATE_INSPECT_BARRIER_TIMEOUT pending=${rotateInspectPending.get()}")
                    // On timeout the barrier gives up and the caller proceeds with inspections
                    // still pending.
                    break
                }
                try {
                    rotateInspectGate.wait(remain)
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag for the caller and stops waiting.
                    Thread.currentThread().interrupt()
                    break
                }
            }
        }
    }

    private fun snapshotPhysicalChunksForStop(
        currentChunk: Map<String, Any?>?,
        sessionId: String?,
        segmentIndex: Int,
    ): List<Map<String, Any?>> {
        // Waits for in-flight rotate inspections so completedPhysicalChunks is settled before it
        // is copied.
        awaitRotateInspectBarrier()
        var merged = PhysicalChunkStopPayload.mergeCompletedWithCurrent(
            ArrayList(completedPhysicalChunks),
            currentChunk,
        )
        // With nothing in memory, the pending journal for this session and segment is the only
        // source of chunks.
        if (sessionId != null && merged.isEmpty()) {
            val journalEntries = CapturePendingJournal.listForSegment(context.filesDir, sessionId, segmentIndex)
            val fromJournal = PhysicalChunkStopPayload.rebuildFromJournalEntries(journalEntries)
            if (fromJournal.isNotEmpty()) {
                merged = PhysicalChunkStopPayload.mergeCompletedWithCurrent(fromJournal, currentChunk)
                Log.i("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=PHYSICAL_CHUNKS_FROM_JOURNAL count=${merged.size}")
            }
        } else if (sessionId != null) {
            val journalEntries = CapturePendingJournal.listForSegment(context.filesDir, sessionId, segmentIndex)
            val fromJournal = PhysicalChunkStopPayload.rebuildFromJournalEntries(journalEntries)
            // The journal replaces the in-memory list only when it holds more chunks; 2 in memory
            // and 3 in the journal rebuilds from the journal.
            if (fromJournal.size > merged.size) {
                merged = PhysicalChunkStopPayload.mergeCompletedWithCurrent(fromJournal, currentChunk)
                Log.i("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=PHYSICAL_CHUNKS_JOURNAL_MERGE count=${merged.size}")
            }
        }
        return merged
    }

    private fun finalizeRecordingEvidence(
        promise: Promise,
        file: File,
        evidenceWriter: ArEvidenceWriter,
        trigger: CaptureStopTrigger,
        sessionId: String?,
        segmentIndex: Int,
        chunkIndex: Int,
        recordingStartElapsedRealtimeNs: Long,
        recordingStopElapsedRealtimeNs: Long,
        firstCameraTimestampNs: Long,
        lastCameraTimestampNs: Long,
        cameraFrameCount: Long,
        cameraTimestampRegressionCount: Long,
    ) {
        try {
            // A null result returns here without logging or rejecting the promise.
            val commitOut = commitChunkEvidence(
                file,
                evidenceWriter,
                sessionId,
                segmentIndex,
                chunkIndex,
                trigger,
                finalizeSession = true,
                promise,
                recordingStartElapsedRealtimeNs = recordingStartElapsedRealtimeNs,
                recordingStopElapsedRealtimeNs = recordingStopElapsedRealtimeNs,
                firstCameraTimestampNs = firstCameraTimestampNs,
                lastCameraTimestampNs = lastCameraTimestampNs,
                cameraFrameCount = cameraFrameCount,
                cameraTimestampRegressionCount = cameraTimestampRegressionCount,
            ) ?: return
            val stopOutcome = commitOut["stopOutcome"]
            // The +1 counts the chunk being finalized, which is not in completedPhysicalChunks.
            val chunkCount = completedPhysicalChunks.size + 1
            Log.i("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=RECORD_STOP outcome=$stopOutcome chunks=$chunkCount")
        } catch (error: Exception) {
            // Marks the runtime idle before rejecting, so a failed finalize does not leave capture
            // looking active.
            CaptureRuntimeState.markIdle()
            promise.reject("AR_RECORDING_FINALIZE_FAILED", error.message, error)
            Log.e("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=RECORD_STOP_FAILED", error)
        }
    }

}
