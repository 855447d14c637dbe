/*
 * Relocalizes by snapping RTK/GNSS meter offsets to a coarse world-mesh tile, so it never returns
 * an aligned transform.
 */
package kr.co.sydavo.oriscene.fieldcapture

class RtkCoarseTileRelocalizer(private val tileSizeMeters: Float = WorldMeshTileStore.DEFAULT_TILE_SIZE_METERS) : WorldRelocalizer {
    override fun estimate(sessionId: String, currentPose: RelocalizationPoseHint): RelocalizationResult {
        val east = currentPose.eastMeters
        val north = currentPose.northMeters
        val up = currentPose.upMeters
        // All three offsets must be present and finite; otherwise, such as with a NaN north value,
        // the result is Unavailable.
        if (east != null && north != null && up != null && east.isFinite() && north.isFinite() && up.isFinite()) {
            return RelocalizationResult.CoarseTileOnly(
                WorldMeshTileStore.coarseTileFromMeterOffset(east, up, north, tileSizeMeters),
                "coarse_rtk_tile_only"
            )
        }
        return RelocalizationResult.Unavailable("RTK/GNSS meter offset unavailable; visual relocalization not implemented")
    }
}
