/*
 * Counts AR frames analyzed during capture and frames dropped from geometry processing. It reports
 * them, with three ratios, for the stop result. Mutators are synchronized so concurrent increments
 * and resets do not interleave, and the fields are volatile so readers see current values without
 * locking. Reads of several fields are not taken under one lock.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal class CaptureArRuntimeCounters {

  /**
   * The denominator for all three ratios.
   */
  @Volatile var totalAnalyzedFrameCount: Long = 0
    private set
  @Volatile var trackingFrameCount: Long = 0
    private set
  @Volatile var poseTrackingValidCount: Long = 0
    private set
  @Volatile var usableDepthFrameCount: Long = 0
    private set
  @Volatile var pointCloudUsableFrameCount: Long = 0
    private set
  @Volatile var geometryQueueDroppedCount: Long = 0
    private set
  @Volatile var staleGeometryDroppedCount: Long = 0
    private set
  @Volatile var epochMismatchDroppedCount: Long = 0
    private set

  @Synchronized
  fun reset() {
    totalAnalyzedFrameCount = 0
    trackingFrameCount = 0
    poseTrackingValidCount = 0
    usableDepthFrameCount = 0
    pointCloudUsableFrameCount = 0
    geometryQueueDroppedCount = 0
    staleGeometryDroppedCount = 0
    epochMismatchDroppedCount = 0
  }

  /**
   * Each call adds one analyzed frame and increments every counter whose flag is true.
   */
  @Synchronized
  fun onAnalyzedFrame(
    tracking: Boolean,
    poseValid: Boolean,
    depthUsable: Boolean,
    pointCloudUsable: Boolean,
  ) {
    totalAnalyzedFrameCount++
    if (tracking) trackingFrameCount++
    if (poseValid) poseTrackingValidCount++
    if (depthUsable) usableDepthFrameCount++
    if (pointCloudUsable) pointCloudUsableFrameCount++
  }

  /**
   * Non-positive counts are ignored, so drop counters only decrease through reset.
   */
  @Synchronized
  fun addGeometryQueueDrops(count: Long) {
    if (count > 0) geometryQueueDroppedCount += count
  }

  @Synchronized
  fun addStaleGeometryDrops(count: Long = 1) {
    if (count > 0) staleGeometryDroppedCount += count
  }

  @Synchronized
  fun addEpochMismatchDrops(count: Long = 1) {
    if (count > 0) epochMismatchDroppedCount += count
  }

  fun depthUsableRatio(): Double? = ratio(usableDepthFrameCount, totalAnalyzedFrameCount)

  fun poseTrackingValidRatio(): Double? =
    ratio(poseTrackingValidCount, totalAnalyzedFrameCount)

  fun trackingFrameRatio(): Double? = ratio(trackingFrameCount, totalAnalyzedFrameCount)

  fun toStopResultMap(droppedArSamples: Long): Map<String, Any?> =
    mapOf(
      "totalAnalyzedFrameCount" to totalAnalyzedFrameCount,
      "trackingFrameCount" to trackingFrameCount,
      "poseTrackingValidCount" to poseTrackingValidCount,
      "usableDepthFrameCount" to usableDepthFrameCount,
      "pointCloudUsableFrameCount" to pointCloudUsableFrameCount,
      "geometryQueueDroppedCount" to geometryQueueDroppedCount,
      "staleGeometryDroppedCount" to staleGeometryDroppedCount,
      "epochMismatchDroppedCount" to epochMismatchDroppedCount,
      "droppedArSamples" to droppedArSamples,
      "depthUsableRatio" to depthUsableRatio(),
      "poseTrackingValidRatio" to poseTrackingValidRatio(),
      "trackingFrameRatio" to trackingFrameRatio(),
    )

  /**
   * Null when no frames were analyzed; otherwise clamped to 0..1. For example, 30 depth-usable
   * frames of 120 analyzed gives 0.25.
   */
  private fun ratio(numerator: Long, denominator: Long): Double? {
    if (denominator <= 0) return null
    return (numerator.toDouble() / denominator).coerceIn(0.0, 1.0)
  }
}
