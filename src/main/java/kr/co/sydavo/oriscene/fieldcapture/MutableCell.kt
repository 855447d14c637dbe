package kr.co.sydavo.oriscene.fieldcapture

internal data class MutableCell(
    val id: String,
    var sumX: Double,
    var sumY: Double,
    var sumZ: Double,
    var observationCount: Int,
    var confidence: Float,
    val firstObservedTimestampNs: Long,
    var lastObservedTimestampNs: Long,
    var state: SurfaceCellState,
    val provenance: SpatialProvenance,
    val sources: MutableSet<String>
) {
    /**
     * Each center is a running sum divided by observationCount, so the count must be positive or
     * the center becomes NaN; sumX 3.0 over 2 observations gives 1.5. The sources copy is a new set, so
     * later additions to sources don't show in it.
     */
    fun immutable(): WorldSurfaceCell = WorldSurfaceCell(
        id = id,
        x = (sumX / observationCount).toFloat(),
        y = (sumY / observationCount).toFloat(),
        z = (sumZ / observationCount).toFloat(),
        observationCount = observationCount,
        confidence = confidence,
        firstObservedTimestampNs = firstObservedTimestampNs,
        lastObservedTimestampNs = lastObservedTimestampNs,
        state = state,
        provenance = provenance,
        sources = sources.toSet()
    )
}
