/*
 * Chooses a geometry source in fixed priority order: fatal, then lost tracking, then depth, then
 * point cloud, else a fallback. Each fallback path reports LAST_GOOD when geometry exists and NONE
 * when it does not.
 */
package kr.co.sydavo.oriscene.fieldcapture

object GeometrySourceSelector {
  fun decide(
    tracking: Boolean,
    depthUsable: Boolean,
    pointCloudUsable: Boolean,
    geometryExists: Boolean,
    fatal: Boolean = false,
    da3Usable: Boolean = false,
  ): GeometrySourceDecision = when {
    fatal -> GeometrySourceDecision(
      source = if (geometryExists) GeometrySource.LAST_GOOD else GeometrySource.NONE,
      freshness = GeometryFreshness.FATAL,
      geometryExists = geometryExists,
    )
    // Without tracking, existing geometry stays as LAST_GOOD marked TRACKING_LIMITED, even if
    // depth is usable.
    !tracking -> GeometrySourceDecision(
      source = if (geometryExists) GeometrySource.LAST_GOOD else GeometrySource.NONE,
      freshness = if (geometryExists) GeometryFreshness.TRACKING_LIMITED else GeometryFreshness.INPUT_UNAVAILABLE,
      geometryExists = geometryExists,
    )
    // Depth wins when both live inputs are usable. Live sources always report geometryExists true,
    // whatever flag was passed in.
    depthUsable -> GeometrySourceDecision(
      GeometrySource.DEPTH,
      GeometryFreshness.FRESH,
      true,
    )
    pointCloudUsable -> GeometrySourceDecision(
      source = GeometrySource.POINT_CLOUD,
      freshness = GeometryFreshness.FRESH,
      geometryExists = true,
    )
    else -> GeometrySourceDecision(
      source = if (geometryExists) GeometrySource.LAST_GOOD else GeometrySource.NONE,
      freshness = if (geometryExists) GeometryFreshness.STALE else GeometryFreshness.INPUT_UNAVAILABLE,
      geometryExists = geometryExists,
    )
  }
}
