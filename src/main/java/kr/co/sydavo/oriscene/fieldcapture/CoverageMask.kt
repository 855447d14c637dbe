/*
 * Sizes a downsampled coverage mask for a viewport, projects world points into normalized display
 * coordinates, stamps soft circular marks into a byte mask, and dims colors by coverage. A point
 * goes through projectWorldPoint to get normalized coordinates, and splat maps those onto the grid
 * sized by coverageMaskDimensions. The byte array passed to splat must hold width*height entries,
 * and each pixel keeps the largest value written to it. applyCoverageDim then turns a coverage
 * fraction into a color multiplier.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

internal fun coverageMaskDimensions(
    viewportWidth: Int,
    viewportHeight: Int,
    configuration: CoverageMaskConfiguration = CoverageMaskConfiguration(),
): CoverageMaskDimensions {
    // A non-positive viewport yields a 1x1 mask instead of failing.
    if (viewportWidth <= 0 || viewportHeight <= 0) {
        return CoverageMaskDimensions(1, 1)
    }
    // Example: with a downsample factor of 4, a 1080x1920 viewport ceils to 270x480.
    var width = ceil(viewportWidth.toDouble() / configuration.downsampleFactor).toInt()
    var height = ceil(viewportHeight.toDouble() / configuration.downsampleFactor).toInt()
    val pixels = width.toLong() * height.toLong()
    if (pixels > configuration.maximumMaskPixels) {
        // Scaling both sides by the square root of the area ratio keeps the aspect ratio; for
        // example, 1000x1000 with a cap of 250000 gives a scale of 0.5 and a mask of 500x500.
        val scale = sqrt(configuration.maximumMaskPixels.toDouble() / pixels.toDouble())
        width = max(1, floor(width * scale).toInt())
        height = max(1, floor(height * scale).toInt())
        // Trims the longer side one pixel at a time until the area fits the cap, which also covers
        // float rounding and the max(1) clamp.
        while (width.toLong() * height.toLong() > configuration.maximumMaskPixels) {
            if (width >= height) {
                width--
            } else {
                height--
            }
        }
    }
    return CoverageMaskDimensions(width, height)
}

/**
 * Projects a finite world point through the view and projection matrices into normalized
 * [0, 1] display coordinates, adjusted for the display rotation. Returns null when the point
 * falls outside the clip volume or the matrices are invalid.
 */
internal fun projectWorldPoint(
    point: WorldPoint3,
    projection: CoverageProjection,
): ProjectedCoveragePoint? {
    // Rejects non-finite points and matrices that do not hold exactly 16 elements before any
    // arithmetic.
    if (!point.x.isFinite() ||
        !point.y.isFinite() ||
        !point.z.isFinite() ||
        projection.viewMatrix.size != MatrixElementCount ||
        projection.projectionMatrix.size != MatrixElementCount
    ) {
        return null
    }
    // Matrices are read column-major, with element (row, col) at index col*4+row, as
    // multiplyMatrixVector expects.
    val viewCoordinates = multiplyMatrixVector(
        projection.viewMatrix,
        floatArrayOf(point.x, point.y, point.z, 1f),
    )
    val clip = multiplyMatrixVector(projection.projectionMatrix, viewCoordinates)
    val clipW = clip[3]
    // A w at or below the epsilon means the point is behind or on the eye plane, where the
    // division would flip sign or blow up.
    if (!clipW.isFinite() || clipW <= ClipEpsilon) {
        return null
    }
    val normalizedDeviceX = clip[0] / clipW
    val normalizedDeviceY = clip[1] / clipW
    val normalizedDeviceZ = clip[2] / clipW
    // A depth outside [-1, 1] lies before the near plane or past the far plane.
    if (!normalizedDeviceX.isFinite() ||
        !normalizedDeviceY.isFinite() ||
        !normalizedDeviceZ.isFinite() ||
        normalizedDeviceZ !in -1f..1f
    ) {
        return null
    }
    // Rotation remaps the NDC axes; for example, ROTATION_90 turns (0.5, 0.2) into (0.2, -0.5).
    val mappedNdc = when (projection.displayRotation) {
        CoverageDisplayRotation.ROTATION_0 -> normalizedDeviceX to normalizedDeviceY
        CoverageDisplayRotation.ROTATION_90 -> normalizedDeviceY to -normalizedDeviceX
        CoverageDisplayRotation.ROTATION_180 -> -normalizedDeviceX to -normalizedDeviceY
        CoverageDisplayRotation.ROTATION_270 -> -normalizedDeviceY to normalizedDeviceX
    }
    if (mappedNdc.first !in -1f..1f || mappedNdc.second !in -1f..1f) {
        return null
    }
    // Maps [-1, 1] onto [0, 1], so -1 becomes 0, 0 becomes 0.5 and 1 becomes 1; the third value is
    // depth mapped the same way.
    return ProjectedCoveragePoint(
        normalizedX = (mappedNdc.first + 1f) * 0.5f,
        normalizedY = (mappedNdc.second + 1f) * 0.5f,
        (normalizedDeviceZ + 1f) * 0.5f,
    )
}

/**
 * Covered pixels remain at full intensity. Uncovered areas are scaled by [dimScale],
 * with partial coverage blending linearly between the two.
 */
internal fun applyCoverageDim(
    red: Float,
    green: Float,
    blue: Float,
    coverage: Float?,
    dimScale: Float,
): FloatArray {
    // A dimScale outside [0, 1] throws IllegalArgumentException.
    require(dimScale in 0f..1f)
    // Null coverage leaves the color unchanged.
    if (coverage == null) return floatArrayOf(red, green, blue)
    val normalizedCoverage = coverage.coerceIn(0f, 1f)
    // Example: dimScale 0.3 and coverage 0.5 give 0.3 + 0.7 * 0.5 = 0.65.
    val multiplier = dimScale + ((1f - dimScale) * normalizedCoverage)
    return floatArrayOf(red * multiplier, green * multiplier, blue * multiplier)
}

/**
 * Multiplies a column-major 4x4 matrix by a 4-vector, with no size checks, so callers must pass 16
 * and 4 elements.
 */
private fun multiplyMatrixVector(matrix: FloatArray, vector: FloatArray): FloatArray {
    val result = FloatArray(4)
    for (row in 0..3) {
        result[row] =
            (matrix[row] * vector[0]) +
                (matrix[row + 4] * vector[1]) +
                (matrix[row + 8] * vector[2]) +
                (matrix[row + 12] * vector[3])
    }
    return result
}

private const val MatrixElementCount = 16
private const val ClipEpsilon = 0.000001f

/**
 * Stamps a disc at full value within coreRadius that fades linearly to zero at coreRadius +
 * featherRadius, writing into a row-major receiver that must hold width*height bytes.
 */
internal fun ByteArray.splat(
    dimensions: CoverageMaskDimensions,
    point: ProjectedCoveragePoint,
    coreRadius: Float,
    featherRadius: Float,
) {
    // Normalized 0..1 maps onto pixel centers 0..width-1.
    val centerX = point.normalizedX * (dimensions.width - 1)
    val centerY = point.normalizedY * (dimensions.height - 1)
    // The outer radius is at least half a pixel, so even a zero-radius point reaches a pixel.
    val outerRadius = max(0.5f, coreRadius + featherRadius)
    // The bounding box is clamped to the mask so indices stay in range.
    val minX = max(0, floor(centerX - outerRadius).toInt())
    val maxX = min(dimensions.width - 1, ceil(centerX + outerRadius).toInt())
    val minY = max(0, floor(centerY - outerRadius).toInt())
    val maxY = min(dimensions.height - 1, ceil(centerY + outerRadius).toInt())
    for (pixelY in minY..maxY) {
        for (pixelX in minX..maxX) {
            val distance = sqrt(
                ((pixelX - centerX) * (pixelX - centerX) +
                    (pixelY - centerY) * (pixelY - centerY)).toDouble(),
            ).toFloat()
            val value = when {
                distance <= coreRadius -> 1f
                // Example: with core 2 and feather 2, a distance of 3 gives (4 - 3) / 2 = 0.5,
                // which becomes byte 128.
                featherRadius <= 0f || distance >= outerRadius -> 0f
                else -> {
                    ((outerRadius - distance) / featherRadius).coerceIn(0f, 1f)
                }
            }
            val byteValue = (value * 255f).roundToInt()
            val index = (pixelY * dimensions.width) + pixelX
            // Bytes are signed, so masking with 0xff reads 0..255; a pixel only ever increases, so
            // overlapping splats keep the maximum.
            if (byteValue > (this[index].toInt() and 0xff)) this[index] = byteValue.toByte()
        }
    }
}
