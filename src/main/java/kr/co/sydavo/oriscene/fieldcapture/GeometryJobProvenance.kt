/*
 * Age and fusion checks for geometry jobs on elapsed-realtime nanoseconds. A negative age, where
 * now is earlier than submit, is clamped to zero.
 */
package kr.co.sydavo.oriscene.fieldcapture

object GeometryJobProvenance {
  const val DEFAULT_MAX_GEOMETRY_AGE_NS = 250_000_000L

  /**
   * A missing, unparsable or non-positive property falls back to the 250 ms default.
   */
  fun maxGeometryAgeNs(): Long =
    System.getProperty("oriscene.geometry.max_age_ns")
      ?.toLongOrNull()
      ?.takeIf { it > 0 }
      ?: DEFAULT_MAX_GEOMETRY_AGE_NS

  fun ageNs(submittedElapsedRealtimeNs: Long, nowElapsedRealtimeNs: Long): Long =
    (nowElapsedRealtimeNs - submittedElapsedRealtimeNs).coerceAtLeast(0L)

  /**
   * A job is never stale with zero published triangles. Otherwise, for example, an age of 300 ms
   * against 250 ms is stale.
   */
  fun isStale(
    submittedElapsedRealtimeNs: Long,
    nowElapsedRealtimeNs: Long,
    maxAgeNs: Long = maxGeometryAgeNs(),
    publishedTriangleCount: Int = 1,
  ): Boolean =
    publishedTriangleCount > 0 && ageNs(submittedElapsedRealtimeNs, nowElapsedRealtimeNs) > maxAgeNs

  fun mayFuse(jobEpoch: Int, targetSubmapEpoch: Int, fusionAllowedAtSubmit: Boolean): Boolean =
    fusionAllowedAtSubmit && jobEpoch == targetSubmapEpoch
}
