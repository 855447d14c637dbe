/*
 * Holds the tuning limits for world-surface evidence: voxel and component key sizes, continuity
 * and normal-agreement thresholds, minimum triangle and frame counts, staleness windows, and caps
 * on stored and output items. Construction rejects values outside their allowed ranges.
 */
package kr.co.sydavo.oriscene.fieldcapture

/**
 * Limits and deterministic geometry thresholds for world-surface evidence.
 */
data class WorldSurfaceEvidenceConfiguration(
    val voxelSizeMeters: Float = DEFAULT_VOXEL_SIZE_METERS,
    val componentKeySizeMeters: Float = 0.25f,
    val componentDepthContinuityMeters: Float = 0.15f,
    val componentMinimumNormalDot: Float = 0.7f,
    val minimumComponentTriangles: Int = 2,
    val minimumComponentSourceFrames: Int = 2,
    val staleVoxelFrameWindow: Long = Long.MAX_VALUE,
    val staleComponentFrameWindow: Long = 60,
    val maximumVoxels: Int = 20_000,
    val maximumPendingComponents: Int = 256,
    val maximumMatureComponents: Int = 512,
    val maximumOutputTriangles: Int = 2_500,
    val sourceFrameHistoryCapacity: Int = 512,
) {
    /**
     * These checks run on every construction, including copy(), so an invalid configuration can
     * never exist.
     */
    init {
        require(voxelSizeMeters > 0.0f)
        require(componentKeySizeMeters > 0.0f)
        require(componentDepthContinuityMeters >= 0.0f)
        // The value is compared against dot products, so it must lie in [-1, 1]; the default 0.7
        // is roughly a 45° limit between normals.
        require(componentMinimumNormalDot in -1.0f..1.0f)
        require(minimumComponentTriangles >= 1)
        require(minimumComponentSourceFrames >= 1)
        require(staleVoxelFrameWindow >= 0)
        require(staleComponentFrameWindow >= 0)
        require(maximumVoxels >= 1)
        require(maximumPendingComponents >= 1)
        require(maximumMatureComponents >= 1)
        // Output triangles may be capped at zero, but every other limit must allow at least one
        // entry.
        require(maximumOutputTriangles >= 0)
        require(sourceFrameHistoryCapacity >= 1)
    }

    companion object {
        /**
         * The default voxel edge is 5 cm.
         */
        const val DEFAULT_VOXEL_SIZE_METERS: Float = 0.05f
    }
}
