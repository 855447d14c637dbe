/*
 * Behaves the same as ComponentKeyThenNormalBin: it wraps a ComponentKey entry comparator and
 * falls back to comparing key.normalBin ascending only when the wrapped comparator reports a tie.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.comparisons.compareValues

private class ComponentKeyThenNormalBin2(private val previous: Comparator<Map.Entry<WorldSurfaceEvidenceModel.ComponentKey, *>>) : Comparator<Map.Entry<WorldSurfaceEvidenceModel.ComponentKey, *>> {
    override fun compare(a: Map.Entry<WorldSurfaceEvidenceModel.ComponentKey, *>, b: Map.Entry<WorldSurfaceEvidenceModel.ComponentKey, *>): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.key.normalBin, b.key.normalBin)
    }
}
