/*
 * Orders TriangleRecord objects ascending by inputOrder, so sorting with it restores the sequence
 * recorded in that field.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.comparisons.compareValues

private class TriangleInputOrder : Comparator<WorldSurfaceEvidenceModel.TriangleRecord> {
    override fun compare(a: WorldSurfaceEvidenceModel.TriangleRecord, b: WorldSurfaceEvidenceModel.TriangleRecord): Int {
        return compareValues(a.inputOrder, b.inputOrder)
    }
}
