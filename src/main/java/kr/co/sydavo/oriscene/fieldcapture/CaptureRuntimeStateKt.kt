@file:JvmName("CaptureRuntimeStateKt")

package kr.co.sydavo.oriscene.fieldcapture

/**
 * CAPTURE_RECOVERY is reported as "recording". The wire format has no separate recovery value.
 */
fun CaptureRuntimePhase.toRecordingStateWire(): String = when (this) {
    CaptureRuntimePhase.RECORDING,
    CaptureRuntimePhase.CAPTURE_RECOVERY -> "recording"
    CaptureRuntimePhase.FINALIZING -> "finalizing"
    CaptureRuntimePhase.IDLE -> "idle"
}
