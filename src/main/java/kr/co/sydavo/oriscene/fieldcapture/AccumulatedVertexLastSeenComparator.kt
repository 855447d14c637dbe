/*
 * Refines a wrapped comparator on accumulated vertex map entries by breaking its ties with
 * lastSeenFrame in ascending order.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.comparisons.compareValues

internal class AccumulatedVertexLastSeenComparator(
    private val previousComparator: Comparator<Map.Entry<*, WorldMeshAccumulator.AccumulatedVertex>>,
) : Comparator<Map.Entry<*, WorldMeshAccumulator.AccumulatedVertex>> {
    override fun compare(
        left: Map.Entry<*, WorldMeshAccumulator.AccumulatedVertex>,
        right: Map.Entry<*, WorldMeshAccumulator.AccumulatedVertex>,
    ): Int {
        val primary = previousComparator.compare(left, right)
        if (primary != 0) return primary
        // Reached only on a tie: lastSeenFrame 4 against 9 returns a negative value, so the
        // frame-4 entry sorts first.
        return compareValues(left.value.lastSeenFrame, right.value.lastSeenFrame)
    }
}
