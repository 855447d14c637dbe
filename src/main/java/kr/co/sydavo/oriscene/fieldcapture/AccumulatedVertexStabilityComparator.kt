/*
 * Gives accumulated vertex entries a two-level order by mapping STABLE to 1 and every other state
 * to 0.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.comparisons.compareValues

/**
 * 정점 정렬의 1차 기준입니다. STABLE 정점이 나머지 정점보다 뒤에 오도록 비교합니다.
 */
internal class AccumulatedVertexStabilityComparator :
    Comparator<Map.Entry<*, WorldMeshAccumulator.AccumulatedVertex>> {
    /**
     * Non-STABLE against STABLE compares 0 with 1 and returns a negative value, and any two
     * non-STABLE states tie.
     */
    override fun compare(
        left: Map.Entry<*, WorldMeshAccumulator.AccumulatedVertex>,
        right: Map.Entry<*, WorldMeshAccumulator.AccumulatedVertex>,
    ): Int = compareValues(
        if (left.value.stability == MeshStabilityState.STABLE) 1 else 0,
        if (right.value.stability == MeshStabilityState.STABLE) 1 else 0,
    )
}
