/*
 * Orders map entries ascending by the lastSeenSequence of their PendingComponent values, so the
 * smallest sequence sorts first; the keys are never compared.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.comparisons.compareValues

private class PendingComponentLastSeen : Comparator<Map.Entry<*, WorldSurfaceEvidenceModel.PendingComponent>> {
    override fun compare(a: Map.Entry<*, WorldSurfaceEvidenceModel.PendingComponent>, b: Map.Entry<*, WorldSurfaceEvidenceModel.PendingComponent>): Int {
        return compareValues(a.value.lastSeenSequence, b.value.lastSeenSequence)
    }
}
