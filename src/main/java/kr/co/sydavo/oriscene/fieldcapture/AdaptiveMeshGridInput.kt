/*
 * Bundles the readings AdaptiveMeshGrid.select reduces to one profile; a null meshUpdateMs yields
 * FAR.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class AdaptiveMeshGridInput(
    val rangeClass: DepthRangeClass,
    val analysisRateScale: Double,
    val thermalState: String,
    val depthWidth: Int,
    val depthHeight: Int,
    val meshUpdateMs: Double?,
)
