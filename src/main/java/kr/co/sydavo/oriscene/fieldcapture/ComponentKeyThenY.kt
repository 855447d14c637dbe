/*
 * Adds a key.y tiebreaker to a ComponentKey entry comparator. The wrapped comparator decides
 * first, and y is consulted only on its ties; for example, y values 7 and 4 give a positive
 * result.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.comparisons.compareValues

private class ComponentKeyThenY(private val previous: Comparator<Map.Entry<WorldSurfaceEvidenceModel.ComponentKey, *>>) : Comparator<Map.Entry<WorldSurfaceEvidenceModel.ComponentKey, *>> {
    override fun compare(a: Map.Entry<WorldSurfaceEvidenceModel.ComponentKey, *>, b: Map.Entry<WorldSurfaceEvidenceModel.ComponentKey, *>): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.key.y, b.key.y)
    }
}
