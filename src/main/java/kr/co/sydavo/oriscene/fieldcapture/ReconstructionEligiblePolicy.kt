package kr.co.sydavo.oriscene.fieldcapture

/**
 * Thresholds a triangle's accumulated evidence must reach to become
 * reconstruction eligible.
 */
data class ReconstructionEligiblePolicy(
    val minObservations: Int = 3,
    val minGoodFocus: Int = 2,
    val minGoodExposure: Int = 2,
    val minGoodMotion: Int = 2,
    val minViewpoints: Int = 2,
    val minDepthConfidence: Float = 0.45f,
    val maxResidualMeters: Float = 0.02f
)
