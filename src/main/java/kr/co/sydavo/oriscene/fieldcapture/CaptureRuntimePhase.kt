/*
 * Coarse capture lifecycle phases tracked by CaptureRuntimeState.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class CaptureRuntimePhase {
    IDLE,
    RECORDING,
    FINALIZING,
    CAPTURE_RECOVERY
}
