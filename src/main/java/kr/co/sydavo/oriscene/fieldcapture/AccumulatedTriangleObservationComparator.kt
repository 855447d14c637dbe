/*
 * Refines a wrapped comparator on accumulated triangle map entries by breaking its ties with
 * observations in ascending order.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.comparisons.compareValues

internal class AccumulatedTriangleObservationComparator(
    private val previousComparator: Comparator<Map.Entry<*, WorldMeshAccumulator.AccumulatedTriangle>>,
) : Comparator<Map.Entry<*, WorldMeshAccumulator.AccumulatedTriangle>> {
    override fun compare(
        left: Map.Entry<*, WorldMeshAccumulator.AccumulatedTriangle>,
        right: Map.Entry<*, WorldMeshAccumulator.AccumulatedTriangle>,
    ): Int {
        val primary = previousComparator.compare(left, right)
        if (primary != 0) return primary
        // Reached only on a tie: 2 observations against 5 returns a negative value, so the
        // less-observed entry sorts first.
        return compareValues(left.value.observations, right.value.observations)
    }
}
