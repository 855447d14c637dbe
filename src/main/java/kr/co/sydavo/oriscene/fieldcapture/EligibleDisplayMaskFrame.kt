package kr.co.sydavo.oriscene.fieldcapture

/**
 * Downsampled display mask; 255 marks core pixels, lower non-zero values
 * mark the feathered edge.
 */
data class EligibleDisplayMaskFrame(
    val pixels: ByteArray,
    val width: Int,
    val height: Int,
    val valid: Boolean,
    val projectedRegionCount: Int,
    val openPixelCount: Int,
    val corePixelCount: Int = 0
)
