/*
 * Immutable per-voxel statistics record keyed by WorldVoxelKey; as a data class, its equality and
 * hashing compare every field.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class WorldVoxelEvidence(
    val key: WorldVoxelKey,
    val meanPosition: WorldPoint3,
    val meanNormal: WorldPoint3,
    val observationCount: Int,
    val meanConfidence: Double?,
    val minimumConfidence: Int?,
    val maximumConfidence: Int?,
    val positionVarianceSquareMeters: Double,
    val positionResidualRmsMeters: Double,
    val normalConsistency: Double,
    val viewDirectionBinCount: Int,
    val maximumViewAngleDegrees: Double,
    val maximumCameraBaselineMeters: Double,
    val lastSourceFrameId: Long
)
