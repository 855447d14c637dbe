/*
 * Filters the voxels of a WorldEvidenceSnapshot into world points using two tiers of quality
 * tests. isPreviewEligible applies fixed default thresholds on observation count, view diversity,
 * camera baseline, position spread and normal consistency. isReady applies the same kinds of tests
 * with thresholds from an EvidenceQualityConfiguration and also requires a mean confidence. Each
 * list function maps passing voxels to their mean positions and drops the rest, keeping snapshot
 * order.
 */
package kr.co.sydavo.oriscene.fieldcapture

/**
 * Separates preview eligibility of world voxels from full reconstruction
 * readiness.
 */
object ReconstructionReadyEvidence {
    /**
     * The default variance bound, 0.001225 m², is the square of the 0.035 m residual bound, so
     * both spread tests work on the same 3.5 cm scale.
     */
    fun isPreviewEligible(
        voxel: WorldVoxelEvidence,
        minimumObservationCount: Int = 5,
        minimumViewDirectionBins: Int = 2,
        minimumViewAngleDegrees: Double = 8.0,
        minimumCameraBaselineMeters: Double = 0.08,
        maximumPositionResidualMeters: Double = 0.035,
        maximumPositionVarianceSquareMeters: Double = 0.001225,
        minimumNormalConsistency: Double = 0.85
    ): Boolean =
        voxel.observationCount >= minimumObservationCount &&
            voxel.viewDirectionBinCount >= minimumViewDirectionBins &&
            voxel.maximumViewAngleDegrees >= minimumViewAngleDegrees &&
            voxel.maximumCameraBaselineMeters >= minimumCameraBaselineMeters &&
            voxel.positionResidualRmsMeters <= maximumPositionResidualMeters &&
            voxel.positionVarianceSquareMeters <= maximumPositionVarianceSquareMeters &&
            voxel.normalConsistency >= minimumNormalConsistency

    /**
     * Always uses the defaults of isPreviewEligible; this function offers no way to pass other
     * thresholds.
     */
    fun previewEligibleWorldPoints(snapshot: WorldEvidenceSnapshot): List<WorldPoint3> =
        snapshot.voxels.mapNotNull { voxel ->
            voxel.meanPosition.takeIf { isPreviewEligible(voxel) }
        }

    fun isReady(
        voxel: WorldVoxelEvidence,
        configuration: EvidenceQualityConfiguration = EvidenceQualityConfiguration()
    ): Boolean =
        voxel.meanConfidence?.let { confidence ->
            voxel.observationCount >= configuration.minimumGoodObservations &&
                confidence >= configuration.minimumGoodConfidence &&
                voxel.viewDirectionBinCount >= configuration.minimumGoodViewDirectionBins &&
                voxel.maximumViewAngleDegrees >= configuration.minimumGoodViewAngleDegrees &&
                voxel.maximumCameraBaselineMeters >= configuration.minimumGoodCameraBaselineMeters &&
                voxel.positionResidualRmsMeters <= configuration.maximumGoodPositionResidualMeters &&
                voxel.positionVarianceSquareMeters <=
                    configuration.maximumGoodPositionVarianceSquareMeters &&
                voxel.normalConsistency >= configuration.minimumGoodNormalConsistency
        } ?: false

    /**
     * The configuration is passed to every isReady call, so all voxels in one call are judged by
     * the same thresholds.
     */
    fun readyWorldPoints(
        snapshot: WorldEvidenceSnapshot,
        configuration: EvidenceQualityConfiguration = EvidenceQualityConfiguration()
    ): List<WorldPoint3> =
        snapshot.voxels.mapNotNull { voxel ->
            voxel.meanPosition.takeIf { isReady(voxel, configuration) }
        }
}
