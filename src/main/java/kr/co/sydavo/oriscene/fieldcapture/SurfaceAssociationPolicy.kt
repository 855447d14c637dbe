/*
 * Holds the thresholds for associating surface observations, checked once at construction, and
 * converts the association radius from meters into a whole number of voxels for a neighbor search.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.ceil
import kotlin.ranges.coerceAtLeast

data class SurfaceAssociationPolicy(
    val associationRadiusMeters: Float = DEFAULT_ASSOCIATION_RADIUS_M,
    val maxPositionResidualMeters: Float = DEFAULT_MAX_RESIDUAL_M,
    val maxPointToPlaneResidualMeters: Float = FusionResidualGate.DEFAULT_MAX_POINT_TO_PLANE_M,
    val minNormalDot: Float = DEFAULT_MIN_NORMAL_DOT,
    val provisionalTtlFrames: Long = DEFAULT_PROVISIONAL_TTL_FRAMES,
    val stableObservationCount: Int = DEFAULT_STABLE_OBSERVATION_COUNT,
    val minimumBaselineMeters: Float = DEFAULT_MINIMUM_BASELINE_M,
    val maximumPositionVariance: Float = DEFAULT_MAX_POSITION_VARIANCE,
    val lowConfidenceProvisionalOk: Boolean = true,
) {
    /**
     * Any out-of-range value throws IllegalArgumentException, so DEFAULT and every copy() are
     * checked; NaN fails each bound because comparisons with NaN are false.
     */
    init {
        require(associationRadiusMeters > 0f && associationRadiusMeters.isFinite())
        require(maxPositionResidualMeters > 0f && maxPositionResidualMeters.isFinite())
        require(maxPointToPlaneResidualMeters > 0f && maxPointToPlaneResidualMeters.isFinite())
        require(minNormalDot in -1f..1f)
        require(provisionalTtlFrames >= 1L)
        require(stableObservationCount >= 1)
        require(minimumBaselineMeters >= 0f)
        require(maximumPositionVariance >= 0f)
    }

    /**
     * Divides the radius by the voxel size and rounds up, so a partly covered voxel still counts:
     * 0.015 m over 0.12 m voxels gives ceil(0.125) = 1, and 0.015 m over 0.01 m voxels gives
     * ceil(1.5) = 2.
     */
    fun searchRadiusInVoxels(voxelSizeMeters: Float): Int {
        // Zero or negative voxel sizes are raised to 0.0001 m, which avoids a division by zero and
        // a negative radius.
        val resolvedVoxelSize = voxelSizeMeters.coerceAtLeast(0.0001f)
        // The result is at least 1, so the search always reaches the adjacent voxels.
        return ceil(associationRadiusMeters / resolvedVoxelSize).toInt().coerceAtLeast(1)
    }

    companion object {
        const val DEFAULT_ASSOCIATION_RADIUS_M = 0.015f
        const val DEFAULT_MAX_RESIDUAL_M = 0.018f
        const val DEFAULT_MIN_NORMAL_DOT = 0.7f
        const val DEFAULT_PROVISIONAL_TTL_FRAMES = 45L
        const val DEFAULT_STABLE_OBSERVATION_COUNT = 3
        const val DEFAULT_MINIMUM_BASELINE_M = 0.05f
        const val DEFAULT_MAX_POSITION_VARIANCE = 0.0004f

        /**
         * Shared instance built from the default constants above.
         */
        val DEFAULT = SurfaceAssociationPolicy()
    }
}
