/*
 * Keeps the process-wide capture phase in a singleton that other code queries to learn whether
 * recording is active and whether uploads should wait. Every transition goes through setPhase,
 * which ignores a repeat of the current phase, logs the change and stamps the elapsed time.
 * Reading currentPhase first runs refreshStuckFinalizing, so a FINALIZING phase older than two
 * minutes turns into IDLE on the next read. Calls to the clock and the logger are wrapped so that
 * the object keeps working when those Android calls throw.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.os.SystemClock
import android.util.Log

object CaptureRuntimeState {
    private const val TAG = "ORISCENE_CAPTURE"
    private const val MAX_FINALIZING_MS = 120_000L

    @Volatile
    private var phase = CaptureRuntimePhase.IDLE

    @Volatile
    private var phaseChangedAtElapsedMs = 0L

    val currentPhase: CaptureRuntimePhase
        get() {
            // This getter has a side effect: it may reset the phase before returning it.
            refreshStuckFinalizing()
            return phase
        }

    val recordingActive: Boolean
        get() = currentPhase == CaptureRuntimePhase.RECORDING

    /**
     * Uploads wait in every phase except IDLE.
     */
    val shouldDeferUpload: Boolean
        get() = when (currentPhase) {
            CaptureRuntimePhase.RECORDING,
            CaptureRuntimePhase.FINALIZING,
            CaptureRuntimePhase.CAPTURE_RECOVERY -> true
            CaptureRuntimePhase.IDLE -> false
        }

    @Synchronized
    fun setPhase(next: CaptureRuntimePhase) {
        // Setting the same phase again keeps the original timestamp, so re-entering FINALIZING
        // does not restart the stuck timer.
        if (phase == next) return
        logInfo("ORISCENE_CAPTURE action=RUNTIME_PHASE from=$phase to=$next")
        phase = next
        phaseChangedAtElapsedMs = nowElapsedMs()
    }

    /**
     * false always means IDLE, even when the current phase is FINALIZING or CAPTURE_RECOVERY.
     */
    fun setRecordingActive(active: Boolean) {
        setPhase(
            if (active) CaptureRuntimePhase.RECORDING
            else CaptureRuntimePhase.IDLE
        )
    }

    fun beginFinalizing() {
        setPhase(CaptureRuntimePhase.FINALIZING)
    }

    fun beginCaptureRecovery() {
        setPhase(CaptureRuntimePhase.CAPTURE_RECOVERY)
    }

    fun markIdle() {
        setPhase(CaptureRuntimePhase.IDLE)
    }

    @Synchronized
    private fun refreshStuckFinalizing() {
        if (phase != CaptureRuntimePhase.FINALIZING) return
        val ageMs = nowElapsedMs() - phaseChangedAtElapsedMs
        // For example, if FINALIZING began at 10000 ms, a read at 129999 ms keeps it and a read at
        // 130000 ms clears it to IDLE.
        if (ageMs < MAX_FINALIZING_MS) return
        logWarn("ORISCENE_CAPTURE action=RUNTIME_PHASE_STUCK_CLEAR ageMs=$ageMs")
        phase = CaptureRuntimePhase.IDLE
        phaseChangedAtElapsedMs = nowElapsedMs()
    }

    /**
     * Falls back to wall-clock time if SystemClock throws.
     */
    private fun nowElapsedMs(): Long = try {
        SystemClock.elapsedRealtime()
    } catch (_: Throwable) {
        System.currentTimeMillis()
    }

    /**
     * Logging failures are swallowed so a phase change never fails because of the logger.
     */
    private fun logInfo(message: String) {
        try {
            Log.i(TAG, message)
        } catch (_: Throwable) {
        }
    }

    private fun logWarn(message: String) {
        try {
            Log.w(TAG, message)
        } catch (_: Throwable) {
        }
    }
}

/**
 * CAPTURE_RECOVERY is sent as recording, so this string alone cannot tell the two phases apart.
 */
fun CaptureRuntimePhase.toRecordingStateWire(): String = when (this) {
    CaptureRuntimePhase.RECORDING,
    CaptureRuntimePhase.CAPTURE_RECOVERY -> "recording"
    CaptureRuntimePhase.FINALIZING -> "finalizing"
    CaptureRuntimePhase.IDLE -> "idle"
}
