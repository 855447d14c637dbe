/*
 * Chains a tiebreaker onto a comparator of map entries keyed by ComponentKey: the previous
 * ordering decides first, and only when it returns zero are the keys' normalBin values compared
 * ascending.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.comparisons.compareValues

private class ComponentKeyThenNormalBin(private val previous: Comparator<Map.Entry<WorldSurfaceEvidenceModel.ComponentKey, *>>) : Comparator<Map.Entry<WorldSurfaceEvidenceModel.ComponentKey, *>> {
    override fun compare(a: Map.Entry<WorldSurfaceEvidenceModel.ComponentKey, *>, b: Map.Entry<WorldSurfaceEvidenceModel.ComponentKey, *>): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.key.normalBin, b.key.normalBin)
    }
}
