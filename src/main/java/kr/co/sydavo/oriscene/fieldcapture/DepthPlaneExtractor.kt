/*
 * Unpacks strided depth and confidence planes from a ByteBuffer into row-major IntArrays, then
 * zeroes depth samples below a confidence threshold. Both extractors validate the plane geometry
 * first. They read from the buffer's current position with absolute indices on a duplicate, so the
 * caller's position is left unchanged. applyConfidenceThreshold combines the two outputs and
 * requires them to be the same size.
 */
package kr.co.sydavo.oriscene.fieldcapture

import java.nio.ByteBuffer

object DepthPlaneExtractor {
  private const val DEPTH_BYTES_PER_SAMPLE = 2
  private const val CONFIDENCE_BYTES_PER_SAMPLE = 1
  private const val MAXIMUM_CONFIDENCE = 255

  /**
   * Decodes a 16-bit little-endian depth plane into millimeter values.
   */
  fun extractDepthMillimeters(
    buffer: ByteBuffer,
    width: Int,
    height: Int,
    rowStride: Int,
    pixelStride: Int,
  ): IntArray {
    validatePlane(buffer, width, height, rowStride, pixelStride, DEPTH_BYTES_PER_SAMPLE)
    val source = buffer.duplicate()
    val absoluteBase = source.position()
    val output = IntArray(width * height)
    var index = 0
    for (y in 0 until height) {
      val rowBase = absoluteBase + y * rowStride
      for (x in 0 until width) {
        val samplePosition = rowBase + x * pixelStride
        // Masking with 0xFF undoes byte sign extension, and the low byte comes first, giving
        // 0..65535. For example, bytes 0xDC, 0x05 give 1500 mm.
        val low = source.get(samplePosition).toInt() and 0xFF
        val high = source.get(samplePosition + 1).toInt() and 0xFF
        output[index++] = low or (high shl 8)
      }
    }
    return output
  }

  /**
   * Decodes an unsigned 8-bit confidence plane.
   */
  fun extractConfidence(
    buffer: ByteBuffer,
    width: Int,
    height: Int,
    rowStride: Int,
    pixelStride: Int,
  ): IntArray {
    validatePlane(buffer, width, height, rowStride, pixelStride, CONFIDENCE_BYTES_PER_SAMPLE)
    val source = buffer.duplicate()
    val absoluteBase = source.position()
    val output = IntArray(width * height)
    var index = 0
    for (y in 0 until height) {
      val rowBase = absoluteBase + y * rowStride
      for (x in 0 until width) {
        val samplePosition = rowBase + x * pixelStride
        output[index++] = source.get(samplePosition).toInt() and 0xFF
      }
    }
    return output
  }

  /**
   * Removes depth pixels whose confidence is below the requested minimum. Invalid input zeros stay zero.
   */
  fun applyConfidenceThreshold(
    depthMillimeters: IntArray,
    confidence: IntArray,
    minimumConfidence: Int,
  ): IntArray {
    // A size mismatch or a threshold outside 0..255 throws IllegalArgumentException, and a
    // threshold of 0 keeps every nonzero depth.
    require(depthMillimeters.size == confidence.size)
    require(minimumConfidence in 0..MAXIMUM_CONFIDENCE)
    return IntArray(depthMillimeters.size) { index ->
      if (depthMillimeters[index] == DepthOcclusionPolicy.INVALID_DEPTH_MM) {
        0
      } else if (confidence[index] >= minimumConfidence) {
        depthMillimeters[index]
      } else {
        0
      }
    }
  }

  private fun validatePlane(
    buffer: ByteBuffer,
    width: Int,
    height: Int,
    rowStride: Int,
    pixelStride: Int,
    bytesPerSample: Int,
  ) {
    require(width > 0)
    require(height > 0)
    require(pixelStride >= bytesPerSample)
    // The last pixel of a row needs only bytesPerSample bytes, so width 4, stride 2 and 2 bytes
    // need 8. Likewise the last row needs only this length, not a full rowStride.
    val minimumRowStride = pixelStride * (width - 1) + bytesPerSample
    require(rowStride >= minimumRowStride)
    val minimumRemaining = rowStride * (height - 1) + minimumRowStride
    require(buffer.remaining() >= minimumRemaining)
  }
}
