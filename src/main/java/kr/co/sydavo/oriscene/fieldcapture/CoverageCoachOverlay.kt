/*
 * Pairs a current snapshot with an optional, nullable earlier grid snapshot.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class CoverageCoachOverlay(
    val snapshot: LiveDepthMeshSnapshot,
    val lastGrid: LiveDepthMeshSnapshot?
)
