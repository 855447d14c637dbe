/*
 * Wraps a SurfaceComponent comparator and breaks its ties by root in ascending order. A nonzero
 * result from previous is returned unchanged, so root decides only between components that
 * previous treats as equal.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.comparisons.compareValues

private class SurfaceComponentRootThen(private val previous: Comparator<WorldSurfaceEvidenceModel.SurfaceComponent>) : Comparator<WorldSurfaceEvidenceModel.SurfaceComponent> {
    override fun compare(a: WorldSurfaceEvidenceModel.SurfaceComponent, b: WorldSurfaceEvidenceModel.SurfaceComponent): Int {
        val previousCompare = previous.compare(a, b)
        if (previousCompare != 0) return previousCompare
        return compareValues(a.root, b.root)
    }
}
