package kr.co.sydavo.oriscene.fieldcapture

import kotlin.comparisons.compareValues

/**
 * Largest component first; equal triangle counts compare as 0 for a following tie-breaker.
 */
private class SurfaceComponentTriangleCountDesc : Comparator<WorldSurfaceEvidenceModel.SurfaceComponent> {
    override fun compare(a: WorldSurfaceEvidenceModel.SurfaceComponent, b: WorldSurfaceEvidenceModel.SurfaceComponent): Int {
        // Operands swapped so components with more triangles come first.
        return compareValues(b.triangles.size, a.triangles.size)
    }
}
