/*
 * Holds one evidence pass: voxels, selected triangle indices and component counters. Its aggregate
 * properties are getters, so they are recomputed from the voxel list on every access.
 */
package kr.co.sydavo.oriscene.fieldcapture

/**
 * The generated equals and hashCode compare selectedTriangleIndices by array identity, not by
 * content.
 */
data class WorldEvidenceSnapshot(
    val voxels: List<WorldVoxelEvidence>,
    val selectedTriangleIndices: ShortArray,
    val selectedSeedVertexIndex: Int?,
    val inputComponentCount: Int,
    val acceptedComponentCount: Int,
    val rejectedTinyComponentCount: Int,
    val pendingTransientComponentCount: Int,
    val matureComponentCount: Int,
    val evidenceContributionCount: Int,
    val reobservedContributionCount: Int = 0,
    val duplicateSourceFrame: Boolean,
    val trackingAccepted: Boolean,
) {
    val voxelCount: Int get() = voxels.size
    /**
     * Indices are read in triples, and integer division drops any leftover: a length of 7 gives 2.
     */
    val outputTriangleCount: Int get() = selectedTriangleIndices.size / 3
    val maximumObservationCount: Int get() = voxels.maxOfOrNull { it.observationCount } ?: 0
    /** 재관측 기여 수를 전체 증거 기여 수로 정규화한 겹침률(0..100)입니다. 기여가 없으면 null입니다. */
    val spatialOverlapPercent: Double?
        get() = if (evidenceContributionCount > 0) {
            (reobservedContributionCount * 100.0 / evidenceContributionCount).coerceIn(0.0, 100.0)
        } else null
    /**
     * These maxima and the minimum below fall back to 0 when there are no voxels.
     */
    val maximumViewAngleDegrees: Double get() = voxels.maxOfOrNull { it.maximumViewAngleDegrees } ?: 0.0
    val maximumCameraBaselineMeters: Double get() = voxels.maxOfOrNull { it.maximumCameraBaselineMeters } ?: 0.0
    val maximumPositionResidualRmsMeters: Double get() = voxels.maxOfOrNull { it.positionResidualRmsMeters } ?: 0.0
    val maximumPositionVarianceSquareMeters: Double get() = voxels.maxOfOrNull { it.positionVarianceSquareMeters } ?: 0.0
    val minimumNormalConsistency: Double get() = voxels.minOfOrNull { it.normalConsistency } ?: 0.0
    val latestEvidenceSourceFrameId: Long get() = voxels.maxOfOrNull { it.lastSourceFrameId } ?: 0L
    /**
     * Null confidences are skipped, so the result is null when no voxel reports one, even if
     * voxels exist.
     */
    val meanObservedConfidence: Double?
        get() = voxels.mapNotNull { it.meanConfidence }.takeIf { it.isNotEmpty() }?.average()
}
