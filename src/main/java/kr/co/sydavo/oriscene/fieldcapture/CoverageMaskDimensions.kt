/*
 * Size of a coverage mask; pixelCount multiplies width by height anew on every read.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class CoverageMaskDimensions(
    val width: Int,
    val height: Int,
) {
    val pixelCount: Int get() = width * height
}
