/*
 * Labels which pose source resolve chose for a depth frame.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class DepthPoseMatchPolicy {
  FULL_HISTORY_MATCH,
  FULL_HISTORY_INTERPOLATED,
  FULL_UNMATCHED_CURRENT_FALLBACK,
  RAW_CURRENT_FRAME,
}
