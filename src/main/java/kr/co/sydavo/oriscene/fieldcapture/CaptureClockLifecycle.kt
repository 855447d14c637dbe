/*
 * Names the four lifecycle states of a capture clock, from idle through finalized.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class CaptureClockLifecycle {
    IDLE,
    RECORDING,
    FINALIZING,
    FINALIZED,
}
