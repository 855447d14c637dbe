/*
 * Orders SurfaceComponent objects ascending by their root value; components with equal roots
 * compare as zero.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.comparisons.compareValues

private class SurfaceComponentRootOrder : Comparator<WorldSurfaceEvidenceModel.SurfaceComponent> {
    override fun compare(a: WorldSurfaceEvidenceModel.SurfaceComponent, b: WorldSurfaceEvidenceModel.SurfaceComponent): Int {
        return compareValues(a.root, b.root)
    }
}
