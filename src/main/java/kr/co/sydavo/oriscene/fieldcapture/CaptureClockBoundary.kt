/*
 * One recorded clock boundary: sequence, segment, reason, timestamps, session epoch and rotation;
 * the ARCore timestamp may be absent.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal data class CaptureClockBoundary(
  val sequence: Int,
  val segmentIndex: Int,
  val reason: CaptureClockBoundaryReason,
  val elapsedRealtimeNs: Long,
  val arcoreFrameTimestampNs: Long?,
  val sessionEpoch: Long,
  val rotationDegrees: Int,
)
