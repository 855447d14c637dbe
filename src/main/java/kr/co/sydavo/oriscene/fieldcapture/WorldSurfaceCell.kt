/*
 * Immutable record of one observed surface cell: position, observation count, confidence, first
 * and last timestamps, state and provenance.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class WorldSurfaceCell(
    val id: String,
    val x: Float,
    val y: Float,
    val z: Float,
    val observationCount: Int,
    val confidence: Float,
    val firstObservedTimestampNs: Long,
    val lastObservedTimestampNs: Long,
    val state: SurfaceCellState,
    val provenance: SpatialProvenance,
    val sources: Set<String>,
)
