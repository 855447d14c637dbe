/*
 * Behaves the same as ComponentKeyThenX: it wraps a ComponentKey entry comparator, passes through
 * any nonzero result, and breaks ties by comparing key.x in ascending order.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.comparisons.compareValues

private class ComponentKeyThenX2(private val previous: Comparator<Map.Entry<WorldSurfaceEvidenceModel.ComponentKey, *>>) : Comparator<Map.Entry<WorldSurfaceEvidenceModel.ComponentKey, *>> {
    override fun compare(a: Map.Entry<WorldSurfaceEvidenceModel.ComponentKey, *>, b: Map.Entry<WorldSurfaceEvidenceModel.ComponentKey, *>): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.key.x, b.key.x)
    }
}
