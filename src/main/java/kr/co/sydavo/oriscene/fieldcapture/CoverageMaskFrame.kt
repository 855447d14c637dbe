/*
 * One generated mask with its validity and counts; pixels may be longer than width times height,
 * so only the first requiredByteCount bytes belong to it.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal data class CoverageMaskFrame(
    val pixels: ByteArray,
    val width: Int,
    val height: Int,
    val valid: Boolean,
    val reason: CoverageMaskReason,
    val projectedPointCount: Int,
    val observedPixelCount: Int,
    val dimScale: Float,
    val worldOriginEpoch: Long,
) {
    val requiredByteCount: Int get() = width * height
}
