/*
 * Reasons a capture clock boundary is recorded, each with a fixed numeric code in steps of ten.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal enum class CaptureClockBoundaryReason(val numericCode: Int) {
  RECORDING_START(0),
  ROTATION_CHANGED(10),
  HOST_PAUSED(20),
  HOST_RESUMED(30),
  SESSION_RESTARTED(40),
  MAX_DURATION_REACHED(50),
  USER_STOPPED(60),
  VIEW_DESTROYED(70),
  FINALIZE_FAILED(80),
}
