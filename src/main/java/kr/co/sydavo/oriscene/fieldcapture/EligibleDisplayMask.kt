/*
 * Turns world-space reconstruction points into a small per-pixel display mask, and can also merge
 * two such masks or map a display rotation constant. generate projects each xyz triple through the
 * supplied projection and stamps a disk of 255 into a core buffer. It then optionally closes small
 * gaps in that buffer and copies it to the output. A soft edge of values 1..254 is then added only
 * outside the core. The class keeps three grow-only byte buffers between calls, and each frame it
 * returns points at the shared output buffer, so a later call overwrites the pixels of an earlier
 * frame.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.view.Surface
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Builds the camera display mask directly from accepted reconstruction
 * points. Each projected point is drawn as a disk, small gaps are closed,
 * and the result gets a soft outward falloff.
 */
internal class EligibleDisplayMask(
    private val downsampleFactor: Int = 4,
    private val maximumMaskPixels: Int = 65_536,
    private val sampleRadiusScreenPixels: Float = 9f,
    private val closingRadiusScreenPixels: Float = 8f,
    private val featherRadiusScreenPixels: Float = 14f
) {
    /**
     * Zero radii are accepted; a zero closing or feather radius skips that stage, while the sample
     * radius is still raised to at least one mask pixel.
     */
    init {
        require(downsampleFactor >= 1)
        require(maximumMaskPixels >= 1)
        require(sampleRadiusScreenPixels >= 0f)
        require(closingRadiusScreenPixels >= 0f)
        require(featherRadiusScreenPixels >= 0f)
    }

    private var outputPixels = ByteArray(0)
    /**
     * Holds only 0 or 255; it is the set of eligible pixels that the feather is measured from.
     */
    private var corePixels = ByteArray(0)
    /**
     * Working buffer used by closeSmallGaps for the dilated mask.
     */
    private var scratchPixels = ByteArray(0)

    fun generate(
        eligibleWorldPoints: FloatArray,
        viewportWidth: Int,
        viewportHeight: Int,
        projection: CoverageProjection,
        trackingValid: Boolean,
        poseValid: Boolean,
        reconstructionEvidenceValid: Boolean
    ): EligibleDisplayMaskFrame {
        // Points arrive as flat x, y, z triples, so the length must be a multiple of three.
        require(eligibleWorldPoints.size % 3 == 0)
        val dimensions = coverageMaskDimensions(
            viewportWidth,
            viewportHeight,
            CoverageMaskConfiguration(
                downsampleFactor = downsampleFactor,
                maximumMaskPixels = maximumMaskPixels
            )
        )
        // The buffers may be longer than pixelCount from an earlier larger viewport; only the
        // first pixelCount bytes are cleared and used.
        ensureCapacity(dimensions.pixelCount)
        outputPixels.fill(0, 0, dimensions.pixelCount)
        corePixels.fill(0, 0, dimensions.pixelCount)
        scratchPixels.fill(0, 0, dimensions.pixelCount)

        // The mask dimensions are computed first, so a rejected frame still reports its size along
        // with all-zero pixels.
        val publishableEvidence = trackingValid && poseValid && reconstructionEvidenceValid
        if (!publishableEvidence ||
            eligibleWorldPoints.isEmpty() ||
            viewportWidth <= 0 ||
            viewportHeight <= 0
        ) {
            return invalidFrame(dimensions)
        }

        // The smaller axis ratio converts screen-pixel radii into mask pixels; for example, a
        // 270x480 mask for a 1080x1920 viewport gives 0.25, so the radii 9, 8 and 14 become 3, 2
        // and 4.
        val downsampleScale = minOf(
            dimensions.width.toFloat() / viewportWidth,
            dimensions.height.toFloat() / viewportHeight
        )
        val sampleRadius = max(1, ceil(sampleRadiusScreenPixels * downsampleScale).toInt())
        val closingRadius = max(0, ceil(closingRadiusScreenPixels * downsampleScale).toInt())
        val featherRadius = max(0, ceil(featherRadiusScreenPixels * downsampleScale).toInt())
        var projectedRegionCount = 0

        for (offset in eligibleWorldPoints.indices step 3) {
            val projected = projectWorldPoint(
                WorldPoint3(
                    x = eligibleWorldPoints[offset],
                    y = eligibleWorldPoints[offset + 1],
                    z = eligibleWorldPoints[offset + 2]
                ),
                projection
            ) ?: continue
            // Normalized coordinates are scaled onto 0..width-1 and 0..height-1; rasterizeDisk
            // clips at the edges, so a center outside the mask still paints any part of the disk
            // that overlaps it.
            val maskX = (projected.normalizedX * (dimensions.width - 1)).roundToInt()
            val maskY = (projected.normalizedY * (dimensions.height - 1)).roundToInt()
            rasterizeDisk(corePixels, dimensions, maskX, maskY, sampleRadius)
            projectedRegionCount++
        }
        // The count includes every point that projected, even one whose disk fell entirely off the
        // mask, so validity is decided later by the core pixel count.
        if (projectedRegionCount == 0) return invalidFrame(dimensions)

        if (closingRadius > 0) closeSmallGaps(corePixels, scratchPixels, dimensions, closingRadius)
        // Feathering only writes pixels that are zero in core, so copying first keeps every core
        // pixel at 255 in the output.
        System.arraycopy(corePixels, 0, outputPixels, 0, dimensions.pixelCount)
        if (featherRadius > 0) {
            featherOutsideCore(corePixels, outputPixels, dimensions, featherRadius)
        }
        var openPixels = 0
        var eligiblePixels = 0
        // Open pixels are any non-zero output value, including the feather; eligible pixels are
        // only the 255 core pixels.
        for (index in 0 until dimensions.pixelCount) {
            if (outputPixels[index].toInt() and 0xff > 0) openPixels++
            if ((corePixels[index].toInt() and 0xff) == 255) eligiblePixels++
        }
        return EligibleDisplayMaskFrame(
            pixels = outputPixels,
            width = dimensions.width,
            height = dimensions.height,
            valid = eligiblePixels > 0,
            projectedRegionCount = projectedRegionCount,
            openPixelCount = openPixels,
            corePixelCount = eligiblePixels
        )
    }

    /**
     * Returns the zeroed shared output buffer; corePixelCount falls back to its default of 0.
     */
    private fun invalidFrame(dimensions: CoverageMaskDimensions): EligibleDisplayMaskFrame {
        return EligibleDisplayMaskFrame(
            pixels = outputPixels,
            width = dimensions.width,
            height = dimensions.height,
            valid = false,
            projectedRegionCount = 0,
            openPixelCount = 0
        )
    }

    /**
     * Buffers only grow, so a smaller viewport after a larger one reuses the existing arrays.
     */
    private fun ensureCapacity(required: Int) {
        if (outputPixels.size < required) outputPixels = ByteArray(required)
        if (corePixels.size < required) corePixels = ByteArray(required)
        if (scratchPixels.size < required) scratchPixels = ByteArray(required)
    }
}

/**
 * Unions two already-generated eligible masks pixel by pixel. Masks of
 * different sizes are not merged; the one with more open pixels is kept.
 */
fun unionEligibleDisplayMaskFrames(
    primary: EligibleDisplayMaskFrame,
    secondary: EligibleDisplayMaskFrame
): EligibleDisplayMaskFrame {
    // When sizes differ, no pixels are merged; on a tie in open pixels the primary frame is
    // returned.
    if (primary.width != secondary.width || primary.height != secondary.height) {
        return if (primary.openPixelCount >= secondary.openPixelCount) primary else secondary
    }
    val pixelCount = primary.width * primary.height
    if (pixelCount <= 0) return primary
    val output = ByteArray(pixelCount)
    var openPixels = 0
    var corePixels = 0
    for (index in 0 until pixelCount) {
        // getOrElse treats any index past the end of a shorter pixel array as 0.
        val primaryValue = primary.pixels.getOrElse(index) { 0 }.toInt() and 0xff
        val secondaryValue = secondary.pixels.getOrElse(index) { 0 }.toInt() and 0xff
        // Taking the maximum keeps a pixel as core if either mask has 255 there and otherwise
        // keeps the stronger feather value.
        val union = max(primaryValue, secondaryValue)
        output[index] = union.toByte()
        if (union > 0) openPixels++
        if (union == 255) corePixels++
    }
    // The result owns a freshly allocated array, so it does not share storage with either input.
    return EligibleDisplayMaskFrame(
        pixels = output,
        width = primary.width,
        height = primary.height,
        valid = primary.valid || secondary.valid,
        projectedRegionCount = primary.projectedRegionCount + secondary.projectedRegionCount,
        openPixelCount = openPixels,
        corePixelCount = corePixels
    )
}

/**
 * Converts Android Display rotation into the projection base-rotation quantity.
 */
fun coverageDisplayRotation(surfaceRotation: Int): CoverageDisplayRotation {
    // Any value other than the three listed constants, including unexpected ones, maps to
    // ROTATION_0.
    return when (surfaceRotation) {
        Surface.ROTATION_90 -> CoverageDisplayRotation.ROTATION_90
        Surface.ROTATION_180 -> CoverageDisplayRotation.ROTATION_180
        Surface.ROTATION_270 -> CoverageDisplayRotation.ROTATION_270
        else -> CoverageDisplayRotation.ROTATION_0
    }
}

/**
 * Sets every in-bounds pixel whose squared offset is at most radius squared to 255; radius 1 marks
 * the center and its four direct neighbors.
 */
internal fun rasterizeDisk(
    pixels: ByteArray,
    dimensions: CoverageMaskDimensions,
    centerX: Int,
    centerY: Int,
    radius: Int
) {
    val radiusSquared = radius * radius
    for (deltaY in -radius..radius) {
        val y = centerY + deltaY
        if (y !in 0 until dimensions.height) continue
        for (deltaX in -radius..radius) {
            if (deltaX * deltaX + deltaY * deltaY > radiusSquared) continue
            val x = centerX + deltaX
            if (x !in 0 until dimensions.width) continue
            pixels[y * dimensions.width + x] = 255.toByte()
        }
    }
}

/**
 * Performs a morphological closing with a disk: a dilation into scratch and then an erosion back
 * into core, which fills gaps narrower than about twice the radius.
 */
internal fun closeSmallGaps(
    core: ByteArray,
    scratch: ByteArray,
    dimensions: CoverageMaskDimensions,
    radius: Int
) {
    if (radius <= 0) return
    // scratch holds the dilated mask; afterwards core receives the erosion.
    scratch.fill(0, 0, dimensions.pixelCount)
    val radiusSquared = radius * radius
    for (y in 0 until dimensions.height) {
        for (x in 0 until dimensions.width) {
            if ((core[y * dimensions.width + x].toInt() and 0xff) == 0) continue
            for (deltaY in -radius..radius) {
                val targetY = y + deltaY
                if (targetY !in 0 until dimensions.height) continue
                for (deltaX in -radius..radius) {
                    if (deltaX * deltaX + deltaY * deltaY > radiusSquared) continue
                    val targetX = x + deltaX
                    if (targetX !in 0 until dimensions.width) continue
                    scratch[targetY * dimensions.width + targetX] = 255.toByte()
                }
            }
        }
    }
    core.fill(0, 0, dimensions.pixelCount)
    for (y in 0 until dimensions.height) {
        for (x in 0 until dimensions.width) {
            if ((scratch[y * dimensions.width + x].toInt() and 0xff) == 0) continue
            var survivesErosion = true
            // Neighbors outside the mask are skipped rather than treated as empty, so dilated
            // pixels touching the border are never eroded away.
            erosion@ for (deltaY in -radius..radius) {
                val targetY = y + deltaY
                if (targetY !in 0 until dimensions.height) continue
                for (deltaX in -radius..radius) {
                    if (deltaX * deltaX + deltaY * deltaY > radiusSquared) continue
                    val targetX = x + deltaX
                    if (targetX in 0 until dimensions.width &&
                        (scratch[targetY * dimensions.width + targetX].toInt() and 0xff) == 0
                    ) {
                        survivesErosion = false
                        break@erosion
                    }
                }
            }
            if (survivesErosion) core[y * dimensions.width + x] = 255.toByte()
        }
    }
}

/**
 * For each non-core pixel, finds the squared distance to the nearest core pixel inside a disk of
 * the given radius and writes a smoothstep falloff; pixels with no core pixel in range stay 0.
 */
internal fun featherOutsideCore(
    core: ByteArray,
    output: ByteArray,
    dimensions: CoverageMaskDimensions,
    radius: Int
) {
    if (radius <= 0) return
    val radiusSquared = radius * radius
    for (y in 0 until dimensions.height) {
        for (x in 0 until dimensions.width) {
            if ((core[y * dimensions.width + x].toInt() and 0xff) != 0) continue
            var nearestSquared = Int.MAX_VALUE
            for (deltaY in -radius..radius) {
                val sourceY = y + deltaY
                if (sourceY !in 0 until dimensions.height) continue
                for (deltaX in -radius..radius) {
                    val squared = deltaX * deltaX + deltaY * deltaY
                    // Offsets no closer than the best match found so far cannot improve it, so
                    // they are skipped without reading the mask.
                    if (squared > radiusSquared || squared >= nearestSquared) continue
                    val sourceX = x + deltaX
                    if (sourceX in 0 until dimensions.width &&
                        (core[sourceY * dimensions.width + sourceX].toInt() and 0xff) != 0
                    ) {
                        nearestSquared = squared
                    }
                }
            }
            if (nearestSquared != Int.MAX_VALUE) {
                val distance = sqrt(nearestSquared.toFloat())
                // With radius 4, distance 1 gives linear 0.778, smoothstep 0.874 and output 222;
                // distance 4 gives linear 0.111 and output 9.
                val linear = (1f - distance / (radius + 0.5f)).coerceIn(0f, 1f)
                val smoothstep = linear * linear * (3f - 2f * linear)
                // Clamping to 1..254 keeps every feathered pixel non-zero, so it counts as open,
                // and below 255, so it is never counted as core.
                output[y * dimensions.width + x] =
                    (254f * smoothstep).roundToInt().coerceIn(1, 254).toByte()
            }
        }
    }
}
