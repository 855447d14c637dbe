/*
 * Holds the thresholds that grade capture evidence into warning and good tiers, and checks them
 * when constructed. Each warning and good pair must be ordered so that the good bar is at least as
 * strict: observation counts and confidences rise, while residuals and variances fall. Confidence
 * is bounded to 0..255 and normal consistency to 0..1.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class EvidenceQualityConfiguration(
    val minimumWarningObservations: Int = 2,
    val minimumGoodObservations: Int = 5,
    val minimumWarningConfidence: Double = 96.0,
    val minimumGoodConfidence: Double = 160.0,
    val minimumGoodViewDirectionBins: Int = 2,
    val minimumGoodViewAngleDegrees: Double = 12.0,
    val minimumGoodCameraBaselineMeters: Double = 0.15,
    val maximumGoodPositionResidualMeters: Double = 0.025,
    val maximumWarningPositionResidualMeters: Double = 0.060,
    val maximumGoodPositionVarianceSquareMeters: Double = 0.000625,
    val maximumWarningPositionVarianceSquareMeters: Double = 0.0036,
    val minimumWarningNormalConsistency: Double = 0.75,
    val minimumGoodNormalConsistency: Double = 0.92,
    val staleEvidenceFrameCount: Long = 10,
    val promotionEvidenceCount: Int = 3,
    val demotionEvidenceCount: Int = 2,
) {
    /**
     * These checks run on every construction, including copy(). Any out-of-order pair throws
     * IllegalArgumentException; for example, minimumGoodObservations = 1 with the default warning
     * value of 2 is rejected.
     */
    init {
        require(minimumWarningObservations >= 1)
        require(minimumGoodObservations >= minimumWarningObservations)
        // With the line below, this bounds both confidence values to 0..255.
        require(minimumWarningConfidence in 0.0..255.0)
        require(minimumWarningConfidence <= minimumGoodConfidence && minimumGoodConfidence <= 255.0)
        require(minimumGoodViewDirectionBins >= 2)
        require(minimumGoodViewAngleDegrees > 0.0)
        require(minimumGoodCameraBaselineMeters > 0.0)
        require(maximumGoodPositionResidualMeters >= 0.0)
        require(maximumWarningPositionResidualMeters >= maximumGoodPositionResidualMeters)
        // The default variances are the squares of the residual limits: 0.025² = 0.000625 and
        // 0.060² = 0.0036.
        require(maximumGoodPositionVarianceSquareMeters >= 0.0)
        require(maximumWarningPositionVarianceSquareMeters >= maximumGoodPositionVarianceSquareMeters)
        require(minimumWarningNormalConsistency in 0.0..1.0)
        require(minimumWarningNormalConsistency <= minimumGoodNormalConsistency && minimumGoodNormalConsistency <= 1.0)
        // The frame and evidence counts must be positive, so zero is rejected.
        require(staleEvidenceFrameCount >= 1)
        require(promotionEvidenceCount >= 1)
        require(demotionEvidenceCount >= 1)
    }
}
