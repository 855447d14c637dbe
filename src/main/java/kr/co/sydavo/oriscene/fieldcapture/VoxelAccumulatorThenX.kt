/*
 * Adds a key.x tiebreaker to a VoxelAccumulator comparator. The previous comparator decides first;
 * on a tie, x values of 3 and 1 give a positive result.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.comparisons.compareValues

private class VoxelAccumulatorThenX(private val previous: Comparator<WorldSurfaceEvidenceModel.VoxelAccumulator>) : Comparator<WorldSurfaceEvidenceModel.VoxelAccumulator> {
    override fun compare(a: WorldSurfaceEvidenceModel.VoxelAccumulator, b: WorldSurfaceEvidenceModel.VoxelAccumulator): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.key.x, b.key.x)
    }
}
