/*
 * Builds a byte mask of where observed world evidence lands on screen. generate zeroes a reused
 * buffer and runs validity checks. It then projects each voxel seen often enough and splats it
 * onto the mask. Every returned frame points at the same buffer, so the next call overwrites it.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal class CoverageMaskGenerator(
    private val configuration: CoverageMaskConfiguration = CoverageMaskConfiguration(),
) {
    /**
     * Grows when a larger mask is needed and never shrinks, so its size can exceed the current
     * pixel count.
     */
    private var reusablePixels: ByteArray = ByteArray(0)
    /**
     * Epoch from the last call that passed every earlier check; null at start and after
     * resetWorldOrigin.
     */
    private var currentOriginEpoch: Long? = null

    fun generate(
        evidence: WorldEvidenceSnapshot,
        viewportWidth: Int,
        viewportHeight: Int,
        projection: CoverageProjection,
        runtime: CoverageMaskRuntime,
    ): CoverageMaskFrame {
        val dimensions = coverageMaskDimensions(viewportWidth, viewportHeight, configuration)
        ensureCapacity(dimensions.pixelCount)
        // Clears only the used prefix, before any early return, so invalid frames carry an
        // all-zero mask too.
        reusablePixels.fill(0, 0, dimensions.pixelCount)

        val invalidReason = invalidReason(viewportWidth, viewportHeight, projection, runtime)
        if (invalidReason != null) {
            return invalidFrame(dimensions, invalidReason, runtime.worldOriginEpoch)
        }

        // A voxel is dropped if it has too few observations or if projectWorldPoint returns null
        // for it.
        val projected = evidence.voxels.asSequence()
            .filter { it.observationCount >= configuration.minimumObservationCount }
            .mapNotNull { voxel -> projectWorldPoint(voxel.meanPosition, projection) }
            .toList()

        if (projected.isEmpty()) {
            return invalidFrame(
                dimensions,
                CoverageMaskReason.NO_PROJECTED_EVIDENCE,
                runtime.worldOriginEpoch,
            )
        }

        // One scale serves both axes; a 1920x1080 viewport with a 480x270 mask gives 0.25, turning
        // the 10-pixel core into 2.5 mask pixels.
        val screenToMaskScale = minOf(
            dimensions.width / viewportWidth.toFloat(),
            dimensions.height / viewportHeight.toFloat(),
        )
        val coreRadius = configuration.observedCoreRadiusScreenPixels * screenToMaskScale
        val featherRadius = configuration.featherRadiusScreenPixels * screenToMaskScale
        projected.forEach { point ->
            reusablePixels.splat(dimensions, point, coreRadius, featherRadius)
        }

        return CoverageMaskFrame(
            pixels = reusablePixels,
            width = dimensions.width,
            height = dimensions.height,
            valid = true,
            reason = CoverageMaskReason.NONE,
            projectedPointCount = projected.size,
            observedPixelCount = (0 until dimensions.pixelCount).count { (reusablePixels[it].toInt() and 0xff) > 0 },
            dimScale = configuration.dimScale,
            worldOriginEpoch = runtime.worldOriginEpoch,
        )
    }

    /**
     * Clears the whole buffer and forgets the epoch, so the next call does not report a reset.
     */
    fun resetWorldOrigin() {
        currentOriginEpoch = null
        reusablePixels.fill(0)
    }

    fun allocatedByteCount(): Int = reusablePixels.size

    private fun invalidReason(
        viewportWidth: Int,
        viewportHeight: Int,
        projection: CoverageProjection,
        runtime: CoverageMaskRuntime,
    ): CoverageMaskReason? {
        // The first failing check wins, so a disabled feature reports FEATURE_DISABLED even with a
        // zero viewport.
        if (!configuration.enabled) return CoverageMaskReason.FEATURE_DISABLED
        if (viewportWidth <= 0 || viewportHeight <= 0) return CoverageMaskReason.INVALID_VIEWPORT
        if (!runtime.trackingValid) return CoverageMaskReason.TRACKING_LOST
        if (!runtime.poseValid) return CoverageMaskReason.INVALID_POSE
        if (runtime.evidenceAgeFrames > configuration.maximumEvidenceAgeFrames) {
            return CoverageMaskReason.STALE_EVIDENCE
        }
        val finiteMatrices = projection.viewMatrix.size == 16 &&
            projection.projectionMatrix.size == 16 &&
            projection.viewMatrix.all(Float::isFinite) &&
            projection.projectionMatrix.all(Float::isFinite)
        if (!finiteMatrices) return CoverageMaskReason.INVALID_MATRIX

        // The epoch is stored before the comparison, so only the frame where it changes reports
        // WORLD_ORIGIN_RESET; a later call with the same epoch passes.
        val previousEpoch = currentOriginEpoch
        currentOriginEpoch = runtime.worldOriginEpoch
        if (previousEpoch != null && previousEpoch != runtime.worldOriginEpoch) {
            return CoverageMaskReason.WORLD_ORIGIN_RESET
        }
        return null
    }

    private fun invalidFrame(
        dimensions: CoverageMaskDimensions,
        reason: CoverageMaskReason,
        originEpoch: Long,
    ) = CoverageMaskFrame(
        pixels = reusablePixels,
        width = dimensions.width,
        height = dimensions.height,
        valid = false,
        reason = reason,
        projectedPointCount = 0,
        observedPixelCount = 0,
        dimScale = configuration.dimScale,
        worldOriginEpoch = originEpoch,
    )

    private fun ensureCapacity(required: Int) {
        if (reusablePixels.size < required) reusablePixels = ByteArray(required)
    }
}
