/*
 * Lists the clock sources that a capture timestamp can come from.
 */
package kr.co.sydavo.oriscene.fieldcapture

/**
 * Each constant carries a fixed lowercase, hyphenated wireName that is separate from its Kotlin
 * constant name.
 */
internal enum class CaptureClockSource(val wireName: String) {
    ARCORE_FRAME("arcore-frame"),
    ARCORE_DEPTH("arcore-depth"),
    ARCORE_CONFIDENCE("arcore-confidence"),
    POSE_ELAPSED_REALTIME("pose-elapsed-realtime"),
    IMU_ELAPSED_REALTIME("imu-elapsed-realtime"),
}
