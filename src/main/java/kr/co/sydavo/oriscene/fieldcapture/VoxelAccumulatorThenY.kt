/*
 * Adds a key.y tiebreaker to a VoxelAccumulator comparator. Any nonzero result from previous
 * passes through unchanged, and ties are ordered by ascending key.y.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.comparisons.compareValues

private class VoxelAccumulatorThenY(private val previous: Comparator<WorldSurfaceEvidenceModel.VoxelAccumulator>) : Comparator<WorldSurfaceEvidenceModel.VoxelAccumulator> {
    override fun compare(a: WorldSurfaceEvidenceModel.VoxelAccumulator, b: WorldSurfaceEvidenceModel.VoxelAccumulator): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.key.y, b.key.y)
    }
}
