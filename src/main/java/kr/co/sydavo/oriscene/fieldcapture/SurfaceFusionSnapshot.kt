/*
 * Immutable result of surface fusion: fused cells, observed and good cell counts, frame count and
 * an optional quality percent.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal data class SurfaceFusionSnapshot(
    val cells: List<WorldSurfaceCell>,
    val observedSurfaceQualityPercent: Int?,
    val observedCellCount: Int,
    val goodCellCount: Int,
    val frameCount: Long,
) {
    /**
     * Both properties below return the same nullable observed percent.
     */
    val surfaceCoveragePercent: Int? get() = observedSurfaceQualityPercent
    val worldEvidenceQualityPercent: Int? get() = observedSurfaceQualityPercent
}
