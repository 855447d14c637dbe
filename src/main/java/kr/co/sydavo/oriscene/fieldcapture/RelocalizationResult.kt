/*
 * Models the three relocalization outcomes: a full aligned transform, a coarse tile only, or
 * unavailable with a reason.
 */
package kr.co.sydavo.oriscene.fieldcapture

sealed class RelocalizationResult {
    data class Aligned(val matrixColumnMajor4x4: FloatArray, val confidence: Float, val method: String) : RelocalizationResult()
    data class CoarseTileOnly(val tile: WorldMeshTileCoord, val reason: String) : RelocalizationResult()
    data class Unavailable(val reason: String) : RelocalizationResult()
}
