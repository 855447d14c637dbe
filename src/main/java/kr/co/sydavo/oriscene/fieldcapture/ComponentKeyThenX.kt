/*
 * Adds a key.x tiebreaker to a ComponentKey entry comparator. If the previous comparator ties, x
 * values of 2 and 5 give a negative result, so entry a sorts first.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.comparisons.compareValues

private class ComponentKeyThenX(private val previous: Comparator<Map.Entry<WorldSurfaceEvidenceModel.ComponentKey, *>>) : Comparator<Map.Entry<WorldSurfaceEvidenceModel.ComponentKey, *>> {
    override fun compare(a: Map.Entry<WorldSurfaceEvidenceModel.ComponentKey, *>, b: Map.Entry<WorldSurfaceEvidenceModel.ComponentKey, *>): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.key.x, b.key.x)
    }
}
