package kr.co.sydavo.oriscene.fieldcapture

import org.json.JSONObject

/**
 * An empty key list never counts as verified, and every expected key must carry serverVerified
 * true.
 */
internal fun manifestIntegrityStatus(
  integrity: JSONObject,
  expectedFileKeys: List<String>,
): String {
  if (expectedFileKeys.isEmpty()) {
    return "pending-server-sha256"
  }
  val allServerVerified = expectedFileKeys.all { key ->
    integrity.optJSONObject(key)?.optBoolean("serverVerified", false) == true
  }
  return if (allServerVerified) "server-sha256-verified" else "pending-server-sha256"
}

/**
 * Empty expected session ids never match, so a blank expectation cannot reuse a stored result.
 */
internal fun reusableBackgroundUploadResultMatches(
  expectedLocalSessionId: String,
  expectedRemoteSessionId: String,
  expectedIdempotencyEpoch: Int,
  expectedCaptureGeneration: Int,
  resultLocalSessionId: String,
  resultRemoteSessionId: String,
  resultIdempotencyEpoch: Int,
  resultCaptureGeneration: Int,
): Boolean =
  expectedLocalSessionId.isNotEmpty() &&
    expectedRemoteSessionId.isNotEmpty() &&
    resultLocalSessionId == expectedLocalSessionId &&
    resultRemoteSessionId == expectedRemoteSessionId &&
    resultIdempotencyEpoch == expectedIdempotencyEpoch &&
    resultCaptureGeneration == expectedCaptureGeneration

/**
 * Matches "video", "video_segment_" plus exactly three digits, or any video-prefixed key
 * containing "_chunk_".
 */
private fun isPrimaryVideoFileRole(key: String): Boolean =
  key == "video" ||
    Regex("^video_segment_\\d{3}$").matches(key) ||
    (key.startsWith("video") && "_chunk_" in key)
