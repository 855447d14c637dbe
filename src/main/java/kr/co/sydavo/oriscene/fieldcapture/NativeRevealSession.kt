package kr.co.sydavo.oriscene.fieldcapture

import java.io.Closeable

internal class NativeRevealSession private constructor(
    private var handle: Long,
    val configuration: NativeRevealConfiguration
) : Closeable {
    /**
     * Sized once from the native maximum, and never empty even if the native side reports zero or
     * less.
     */
    private val pixelBuffer = ByteArray(NativeRevealBridge.nativeMaxMaskPixels(handle).coerceAtLeast(1))

    // Filled by the native side in the same order as the NativeRevealFrame fields after pixels.
    private val outputMeta = IntArray(15)
    private var closed = false

    val version: String
        get() = NativeRevealBridge.nativeVersion()

    /** The returned frame's pixels are this session's reused buffer. */
    @Synchronized
    fun process(
        evidence: WorldEvidenceSnapshot,
        currentFineSurfacePoints: FloatArray,
        viewportWidth: Int,
        viewportHeight: Int,
        projection: CoverageProjection,
        trackingValid: Boolean,
        poseValid: Boolean,
        fineSurfaceCurrentEpoch: Boolean,
        worldOriginEpoch: Long
    ): NativeRevealFrame {
        // Any call after close fails here before the zeroed handle can reach native code.
        check(!closed) { "Native reveal session is closed." }
        require(currentFineSurfacePoints.size % 3 == 0) {
            "currentFineSurfacePoints must be interleaved XYZ values."
        }
        require(projection.viewMatrix.size == 16 && projection.projectionMatrix.size == 16) {
            "Coverage projection matrices must contain 16 elements."
        }
        val voxels = packNativeRevealVoxels(evidence)
        // Cleared first so that fields the native side leaves unwritten read as zero, not as the
        // previous frame's values.
        outputMeta.fill(0)
        val status = NativeRevealBridge.nativeProcess(
            handle,
            viewportWidth,
            viewportHeight,
            projection.viewMatrix,
            projection.projectionMatrix,
            projection.displayRotation.nativeCode(),
            trackingValid,
            poseValid,
            fineSurfaceCurrentEpoch,
            worldOriginEpoch,
            voxels.keys,
            voxels.means,
            voxels.observationCounts,
            voxels.viewDirectionBins,
            voxels.metrics,
            currentFineSurfacePoints,
            pixelBuffer,
            outputMeta
        )
        // A nonzero status throws. Slot 13 is included because it can show how many pixels the
        // native side needed.
        check(status == 0) {
            "Native reveal process failed with status=$status, requiredPixels=${outputMeta[13]}"
        }
        // The pixels are the shared buffer, so the next call overwrites them.
        return NativeRevealFrame(
            pixels = pixelBuffer,
            width = outputMeta[0],
            height = outputMeta[1],
            valid = outputMeta[2] != 0,
            projectedRegionCount = outputMeta[3],
            openPixelCount = outputMeta[4],
            corePixelCount = outputMeta[5],
            readyVoxelCount = outputMeta[6],
            newlyOpenedVoxelCount = outputMeta[7],
            openedVoxelCount = outputMeta[8],
            currentEligibleFinePointCount = outputMeta[9],
            addedPersistentFinePointCount = outputMeta[10],
            eligibleFinePointCount = outputMeta[11],
            persistentFineSaturated = outputMeta[12] != 0,
            requiredPixelCount = outputMeta[13],
            pixelsWritten = outputMeta[14]
        )
    }

    @Synchronized
    fun clear() {
        // Does nothing once closed.
        if (!closed && handle != 0L) {
            NativeRevealBridge.nativeClear(handle)
        }
    }

    @Synchronized
    override fun close() {
        if (closed) return
        // Marking closed and zeroing the handle before destroying means a repeated close never
        // destroys twice.
        closed = true
        val current = handle
        handle = 0L
        if (current != 0L) {
            NativeRevealBridge.nativeDestroy(current)
        }
    }

    companion object {
        fun createOrNull(
            configuration: NativeRevealConfiguration = NativeRevealConfiguration()
        ): NativeRevealSession? {
            // Returns null when the bridge is unavailable or creation returns a zero handle.
            if (!NativeRevealBridge.isAvailable) return null
            val created = NativeRevealBridge.nativeCreate(configuration)
            if (created == 0L) return null
            return NativeRevealSession(created, configuration)
        }
    }
}
