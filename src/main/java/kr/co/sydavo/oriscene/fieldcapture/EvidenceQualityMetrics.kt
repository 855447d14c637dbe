/*
 * Flattens a world evidence snapshot into the figures that quality evaluation reports, so a result
 * carries its own copy of the numbers behind it. Most fields are copied straight from the
 * snapshot; only the view direction bin count is computed here.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class EvidenceQualityMetrics(
    val voxelCount: Int,
    val independentObservationCount: Int,
    val meanConfidence: Double?,
    val viewDirectionBinCount: Int,
    val maximumViewAngleDegrees: Double,
    val maximumCameraBaselineMeters: Double,
    val maximumPositionResidualMeters: Double,
    val maximumPositionVarianceSquareMeters: Double,
    val minimumNormalConsistency: Double,
    val latestEvidenceSourceFrameId: Long,
) {
    companion object {
        /**
         * The view direction bin count is the largest count held by any single voxel, not a sum;
         * with no voxels it is 0. The independent observation count takes the snapshot's maximum
         * observation count as it stands.
         */
        fun from(snapshot: WorldEvidenceSnapshot): EvidenceQualityMetrics = EvidenceQualityMetrics(
            voxelCount = snapshot.voxelCount,
            independentObservationCount = snapshot.maximumObservationCount,
            meanConfidence = snapshot.meanObservedConfidence,
            viewDirectionBinCount = snapshot.voxels.maxOfOrNull { voxel -> voxel.viewDirectionBinCount } ?: 0,
            maximumViewAngleDegrees = snapshot.maximumViewAngleDegrees,
            maximumCameraBaselineMeters = snapshot.maximumCameraBaselineMeters,
            maximumPositionResidualMeters = snapshot.maximumPositionResidualRmsMeters,
            maximumPositionVarianceSquareMeters = snapshot.maximumPositionVarianceSquareMeters,
            minimumNormalConsistency = snapshot.minimumNormalConsistency,
            latestEvidenceSourceFrameId = snapshot.latestEvidenceSourceFrameId,
        )
    }
}
