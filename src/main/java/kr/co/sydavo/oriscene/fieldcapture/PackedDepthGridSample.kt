package kr.co.sydavo.oriscene.fieldcapture

/**
 * Packed depth grid in millimeters with optional per-sample confidence.
 */
data class PackedDepthGridSample(
    val depthMillimeters: IntArray,
    val confidence: IntArray?,
    val validCount: Int,
)
