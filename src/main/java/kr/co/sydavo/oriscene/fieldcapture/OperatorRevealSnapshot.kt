/*
 * Carries one frame's operator reveal result: packed xyz positions plus point and cell counts,
 * tagged with the source frame id and world-frame epoch. The companion builds a snapshot with no
 * positions and zero counts for a given frame and epoch.
 */
package kr.co.sydavo.oriscene.fieldcapture

/**
 * Operator reveal state for one source frame.
 *
 * `eligibleWorldPositions` contains packed world xyz values for the
 * operator-visible point set.
 */
data class OperatorRevealSnapshot(
    val sourceFrameId: Long,
    val worldFrameEpoch: Int,
    val eligibleWorldPositions: FloatArray,
    val currentPointCount: Int,
    val currentCellCount: Int,
    val eligiblePointCount: Int,
    val eligibleCellCount: Int,
    val rememberedCellCount: Int,
) {
    /**
     * Counts whole xyz triples only, and nothing here checks the array length, so 7 floats report
     * 2 points.
     */
    val emittedPointCount: Int
        get() = eligibleWorldPositions.size / 3

    companion object {
        fun empty(sourceFrameId: Long = 0L, worldFrameEpoch: Int = 0): OperatorRevealSnapshot =
            OperatorRevealSnapshot(
                sourceFrameId = sourceFrameId,
                worldFrameEpoch = worldFrameEpoch,
                eligibleWorldPositions = FloatArray(0),
                currentPointCount = 0,
                currentCellCount = 0,
                eligiblePointCount = 0,
                eligibleCellCount = 0,
                rememberedCellCount = 0,
            )
    }
}
