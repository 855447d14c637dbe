/*
 * Orders accumulated triangle entries with non-STABLE ones first and STABLE ones last.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.comparisons.compareValues

internal class AccumulatedTriangleStabilityComparator :
    Comparator<Map.Entry<*, WorldMeshAccumulator.AccumulatedTriangle>> {
    /**
     * Every state other than STABLE maps to 0, so two different non-STABLE states compare equal.
     */
    override fun compare(
        left: Map.Entry<*, WorldMeshAccumulator.AccumulatedTriangle>,
        right: Map.Entry<*, WorldMeshAccumulator.AccumulatedTriangle>,
    ): Int = compareValues(
        if (left.value.stability == MeshStabilityState.STABLE) 1 else 0,
        if (right.value.stability == MeshStabilityState.STABLE) 1 else 0,
    )
}
