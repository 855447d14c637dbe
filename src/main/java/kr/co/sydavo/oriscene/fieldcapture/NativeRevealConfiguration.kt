/*
 * Holds the thresholds and screen-space radii for the native reveal contour as an immutable data
 * class, and rejects out-of-range values when it is built. The companion supplies a looser preset
 * that changes only the evidence limits and the radii.
 */
package kr.co.sydavo.oriscene.fieldcapture

/**
 * Tunable thresholds for the native reveal contour.
 *
 * Distances suffixed with "Meters" are metric; those suffixed with
 * "ScreenPixels" are in screen pixels.
 */
data class NativeRevealConfiguration(
    val minimumObservationCount: Int = 5,
    val minimumViewDirectionBins: Int = 2,
    val minimumViewAngleDegrees: Double = 8.0,
    val minimumCameraBaselineMeters: Double = 0.08,
    val maximumPositionResidualMeters: Double = 0.035,
    val maximumPositionVarianceSquareMeters: Double = 0.001225,
    val minimumNormalConsistency: Double = 0.85,
    val parentVoxelSizeMeters: Float = 0.05f,
    val persistentFineCellSizeMeters: Float = 0.02f,
    val maximumRememberedFineCells: Int = 30_000,
    val downsampleFactor: Int = 4,
    val maximumMaskPixels: Int = 65_536,
    val sampleRadiusScreenPixels: Float = 9f,
    val closingRadiusScreenPixels: Float = 8f,
    val featherRadiusScreenPixels: Float = 14f
) {
    /**
     * Runs on every construction, copy() included, so a bad value throws IllegalArgumentException
     * instead of producing a usable configuration.
     */
    init {
        require(minimumObservationCount >= 1)
        require(minimumViewDirectionBins >= 1)
        require(minimumViewAngleDegrees >= 0)
        require(minimumCameraBaselineMeters >= 0)
        require(maximumPositionResidualMeters >= 0)
        // The default variance is the default residual squared, 0.035 × 0.035 = 0.001225; the
        // preset below keeps that pairing with 0.12 × 0.12 = 0.0144.
        require(maximumPositionVarianceSquareMeters >= 0)
        require(minimumNormalConsistency in 0.0..1.0)
        // Cell sizes must be strictly positive, while the radii below may be zero.
        require(parentVoxelSizeMeters > 0f)
        require(persistentFineCellSizeMeters > 0f)
        require(maximumRememberedFineCells >= 1)
        require(downsampleFactor >= 1)
        require(maximumMaskPixels >= 1)
        require(sampleRadiusScreenPixels >= 0f)
        require(closingRadiusScreenPixels >= 0f)
        require(featherRadiusScreenPixels >= 0f)
    }

    /**
     * The preset leaves the voxel and cell sizes, the fine-cell cap, the downsample factor and the
     * mask pixel limit at their defaults, and its values still pass the checks above.
     */
    companion object {
        /**
         * Variant with lowered evidence requirements and enlarged sample,
         * closing and feather radii.
         */
        fun fieldOperatorFeedback(): NativeRevealConfiguration =
            NativeRevealConfiguration(
                minimumObservationCount = 3,
                minimumViewDirectionBins = 1,
                minimumViewAngleDegrees = 0.0,
                minimumCameraBaselineMeters = 0.0,
                maximumPositionResidualMeters = 0.12,
                maximumPositionVarianceSquareMeters = 0.0144,
                minimumNormalConsistency = 0.0,
                sampleRadiusScreenPixels = 18f,
                closingRadiusScreenPixels = 14f,
                featherRadiusScreenPixels = 18f
            )
    }
}
