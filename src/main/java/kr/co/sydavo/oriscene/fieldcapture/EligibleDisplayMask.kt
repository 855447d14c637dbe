package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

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
    init {
        require(downsampleFactor >= 1)
        require(maximumMaskPixels >= 1)
        require(sampleRadiusScreenPixels >= 0f)
        require(closingRadiusScreenPixels >= 0f)
        require(featherRadiusScreenPixels >= 0f)
    }

    /**
     * These buffers are reused across calls and only grow. The returned frame's pixels is
     * outputPixels itself, so the next generate overwrites any earlier frame. The array may also
     * be longer than width * height.
     */
    private var outputPixels = ByteArray(0)
    private var corePixels = ByteArray(0)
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
        // Points are packed as flat x, y, z triples, so the length must be a multiple of three.
        require(eligibleWorldPoints.size % 3 == 0)
        val dimensions = coverageMaskDimensions(
            viewportWidth,
            viewportHeight,
            CoverageMaskConfiguration(
                downsampleFactor = downsampleFactor,
                maximumMaskPixels = maximumMaskPixels
            )
        )
        ensureCapacity(dimensions.pixelCount)
        // Only the first pixelCount entries are cleared. Bytes beyond that are left over from a
        // larger earlier mask.
        outputPixels.fill(0, 0, dimensions.pixelCount)
        corePixels.fill(0, 0, dimensions.pixelCount)
        scratchPixels.fill(0, 0, dimensions.pixelCount)

        // All three flags must hold; otherwise the cleared mask is returned as invalid.
        val publishableEvidence = trackingValid && poseValid && reconstructionEvidenceValid
        if (!publishableEvidence ||
            eligibleWorldPoints.isEmpty() ||
            viewportWidth <= 0 ||
            viewportHeight <= 0
        ) {
            return invalidFrame(dimensions)
        }

        // The smaller axis scale is used so radii follow the tighter axis. At a 0.25 scale the
        // radii become sample ceil(2.25)=3, closing 2 and feather ceil(3.5)=4.
        val downsampleScale = minOf(
            dimensions.width.toFloat() / viewportWidth,
            dimensions.height.toFloat() / viewportHeight
        )
        // A sample radius of at least 1 marks the centre and its four neighbours even when the
        // screen radius scales below one pixel.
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
            val maskX = (projected.normalizedX * (dimensions.width - 1)).roundToInt()
            val maskY = (projected.normalizedY * (dimensions.height - 1)).roundToInt()
            rasterizeDisk(corePixels, dimensions, maskX, maskY, sampleRadius)
            projectedRegionCount++
        }
        // Points that fail to project are skipped. If none project, the frame is invalid.
        if (projectedRegionCount == 0) return invalidFrame(dimensions)

        if (closingRadius > 0) closeSmallGaps(corePixels, scratchPixels, dimensions, closingRadius)
        // Closing runs on core before the copy, so the feather and core counts see the closed
        // shape.
        System.arraycopy(corePixels, 0, outputPixels, 0, dimensions.pixelCount)
        if (featherRadius > 0) {
            featherOutsideCore(corePixels, outputPixels, dimensions, featherRadius)
        }
        var openPixels = 0
        var eligiblePixels = 0
        for (index in 0 until dimensions.pixelCount) {
            // Open counts any non-zero pixel, including feather. Eligible counts only 255 in core,
            // and only eligible pixels make the frame valid.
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
     * This still hands out outputPixels, already zeroed for pixelCount, and corePixelCount
     * defaults to 0.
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

    private fun ensureCapacity(required: Int) {
        if (outputPixels.size < required) outputPixels = ByteArray(required)
        if (corePixels.size < required) corePixels = ByteArray(required)
        if (scratchPixels.size < required) scratchPixels = ByteArray(required)
    }
}
