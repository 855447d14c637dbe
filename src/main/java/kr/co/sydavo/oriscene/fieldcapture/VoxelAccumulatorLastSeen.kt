/*
 * Orders VoxelAccumulator objects ascending by lastSeenSequence, putting the smallest sequence
 * first; the key coordinates are not compared.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.comparisons.compareValues

private class VoxelAccumulatorLastSeen : Comparator<WorldSurfaceEvidenceModel.VoxelAccumulator> {
    override fun compare(a: WorldSurfaceEvidenceModel.VoxelAccumulator, b: WorldSurfaceEvidenceModel.VoxelAccumulator): Int {
        return compareValues(a.lastSeenSequence, b.lastSeenSequence)
    }
}
