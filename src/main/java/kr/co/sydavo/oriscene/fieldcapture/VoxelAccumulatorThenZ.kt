/*
 * Adds a key.z tiebreaker to a VoxelAccumulator comparator. Key z is compared ascending only when
 * the wrapped comparator returns zero for the pair.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.comparisons.compareValues

private class VoxelAccumulatorThenZ(private val previous: Comparator<WorldSurfaceEvidenceModel.VoxelAccumulator>) : Comparator<WorldSurfaceEvidenceModel.VoxelAccumulator> {
    override fun compare(a: WorldSurfaceEvidenceModel.VoxelAccumulator, b: WorldSurfaceEvidenceModel.VoxelAccumulator): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.key.z, b.key.z)
    }
}
