/*
 * Keeps AR camera frames, depth images and display orientation in step through stateless helpers.
 * Callers pass in the previous timestamp or the geometry already applied, and get back whether
 * something changed or is fresh. The depth helpers check that depth samples are recent, that
 * enough of them were recorded, and that depth and confidence images share a timestamp.
 * sampleStridedDepthGrid reduces a strided 16-bit depth image, optionally filtered by a confidence
 * image, to a small grid of millimetre values.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.view.Surface
import com.google.ar.core.Config
import java.nio.ByteBuffer

const val FIELD_CAMERA_SENSOR_DEGREES = 90

fun displayRotationDegrees(displayRotation: Int): Int = when (displayRotation) {
    Surface.ROTATION_90 -> 90
    Surface.ROTATION_180 -> 180
    Surface.ROTATION_270 -> 270
    else -> 0
}

/**
 * Any input other than 90, 180 or 270 counts as 0. The result is the sensor angle minus the
 * display angle, wrapped into 0..359: display 180 gives (90 - 180) % 360 = -90, then +360 gives
 * 270; display 0 gives 90.
 */
fun recordingRotationFromDisplayDegrees(displayDegrees: Int): Int {
    val normalized = when (displayDegrees) {
        90, 180, 270 -> displayDegrees
        else -> 0
    }
    return ((FIELD_CAMERA_SENSOR_DEGREES - normalized) % 360 + 360) % 360
}

fun recordingRotationDegrees(displayRotation: Int): Int =
    recordingRotationFromDisplayDegrees(displayRotationDegrees(displayRotation))

/**
 * Returns null when nothing changed, so callers only act on a new geometry. Sizes below 1 are
 * raised to 1, so a 0x0 report becomes 1x1.
 */
fun nextDisplayGeometry(
    applied: ArDisplayGeometry?,
    rotation: Int,
    width: Int,
    height: Int
): ArDisplayGeometry? {
    val geometry = ArDisplayGeometry(
        rotation = rotation,
        width = width.coerceAtLeast(1),
        height = height.coerceAtLeast(1)
    )
    return geometry.takeIf { it != applied }
}

/**
 * A zero or negative timestamp is never fresh. Only inequality is tested, so an older timestamp
 * still counts as fresh.
 */
fun isFreshArFrame(previousTimestampNs: Long, currentTimestampNs: Long): Boolean =
    currentTimestampNs > 0L && currentTimestampNs != previousTimestampNs

fun arSessionUpdateMode(): Config.UpdateMode =
    Config.UpdateMode.LATEST_CAMERA_IMAGE

/**
 * Uses the image timestamp unless it is zero or negative, in which case it falls back to the frame
 * timestamp.
 */
fun depthImageTimestampNs(frameTimestampNs: Long, imageTimestampNs: Long): Long =
    imageTimestampNs.takeIf { it > 0L } ?: frameTimestampNs

fun absoluteTimestampDeltaNs(firstTimestampNs: Long, secondTimestampNs: Long): Long =
    if (firstTimestampNs >= secondTimestampNs) firstTimestampNs - secondTimestampNs
    else secondTimestampNs - firstTimestampNs

/**
 * Age stays null when there are no samples, no usable timestamp, or the clock reads earlier than
 * the last depth time; ready needs a non-null age within the maximum. Example: last 1000, now
 * 1500, maximum 600 gives age 500 and ready.
 */
fun depthRecordingReadiness(
    depthEnabled: Boolean,
    validSampleCount: Int,
    lastUsableDepthElapsedRealtimeNs: Long,
    nowElapsedRealtimeNs: Long,
    maximumAgeNs: Long
): DepthRecordingReadiness {
    // With depth off, recording is ready at once with zero samples and no age.
    if (!depthEnabled) return DepthRecordingReadiness(true, 0, null)
    val ageNs = if (validSampleCount <= 0 || lastUsableDepthElapsedRealtimeNs <= 0L ||
        nowElapsedRealtimeNs < lastUsableDepthElapsedRealtimeNs) null
    else nowElapsedRealtimeNs - lastUsableDepthElapsedRealtimeNs
    return DepthRecordingReadiness(
        ready = ageNs != null && ageNs <= maximumAgeNs,
        validSampleCount = validSampleCount.coerceAtLeast(0),
        ageNs = ageNs
    )
}

/**
 * Always true when depth is off; otherwise frames, usable frames and valid samples must all be
 * positive.
 */
fun hasUsableRecordedDepth(
    depthEnabled: Boolean,
    recordedFrameCount: Int,
    usableFrameCount: Int,
    totalValidSampleCount: Long
): Boolean = !depthEnabled ||
    (recordedFrameCount > 0 && usableFrameCount > 0 && totalValidSampleCount > 0L)

fun depthConfidenceTimestampsAligned(depthTimestampNs: Long, confidenceTimestampNs: Long): Boolean =
    depthTimestampNs > 0L &&
        confidenceTimestampNs > 0L &&
        depthTimestampNs == confidenceTimestampNs

fun sampleStridedDepthGrid(
    buffer: ByteBuffer,
    sourceWidth: Int,
    sourceHeight: Int,
    rowStride: Int,
    pixelStride: Int,
    rows: Int,
    columns: Int,
    confidenceBuffer: ByteBuffer? = null,
    confidenceRowStride: Int = 0,
    confidencePixelStride: Int = 0,
    minimumConfidence: Int = 0
): PackedDepthGridSample {
    // pixelStride must be at least 2 because each depth sample reads two bytes.
    require(sourceWidth > 0 && sourceHeight > 0)
    require(rows > 0 && columns > 0)
    require(pixelStride >= 2)
    require(minimumConfidence in 0..255)
    // A duplicate has its own position, so the caller's buffer is left untouched; all reads are
    // absolute offsets from the starting position.
    val source = buffer.duplicate()
    val basePosition = source.position()
    val confidence = confidenceBuffer?.duplicate()
    val confidenceBasePosition = confidence?.position() ?: 0
    if (confidence != null) require(confidencePixelStride >= 1)
    val values = IntArray(rows * columns)
    val confidenceValues = confidence?.let { IntArray(rows * columns) }
    var usableCount = 0

    for (row in 0 until rows) {
        // Samples the centre of each grid cell: sourceHeight 90 with 3 rows reads source rows 15,
        // 45 and 75.
        val sourceY = ((sourceHeight * (row + 0.5)) / rows).toInt()
            .coerceIn(0, sourceHeight - 1)
        for (column in 0 until columns) {
            val sourceX = (((column + 0.5) * sourceWidth) / columns).toInt()
                .coerceIn(0, sourceWidth - 1)
            val byteOffset = basePosition + sourceY * rowStride + sourceX * pixelStride
            // Depth samples are 16-bit little-endian millimeters.
            val lowByte = source.get(byteOffset).toInt() and 0xFF
            val highByte = source.get(byteOffset + 1).toInt() and 0xFF
            var depthMillimeters = lowByte or (highByte shl 8)
            val targetOffset = (row * columns) + column
            if (confidence != null && confidenceValues != null) {
                val confidenceOffset =
                    confidenceBasePosition + sourceY * confidenceRowStride +
                        sourceX * confidencePixelStride
                val confidenceValue = confidence.get(confidenceOffset).toInt() and 0xFF
                // The raw confidence is stored even when it later zeroes the depth value.
                confidenceValues[targetOffset] = confidenceValue
                // Low-confidence depth becomes 0, which the count below treats as unusable.
                if (depthMillimeters != 0 && confidenceValue < minimumConfidence) {
                    depthMillimeters = 0
                }
            }
            values[targetOffset] = depthMillimeters
            if (depthMillimeters > 0) usableCount += 1
        }
    }
    return PackedDepthGridSample(values, confidenceValues, usableCount)
}
