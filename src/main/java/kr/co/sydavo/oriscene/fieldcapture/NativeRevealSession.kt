/*
 * Wraps a native handle that turns world voxel evidence and current fine surface points into a
 * reveal mask for the current viewport. createOrNull builds a session only when the bridge is
 * available and creation returns a nonzero handle. process packs the voxels, calls the native
 * side, and reads the results from a metadata int array into a NativeRevealFrame. The pixel and
 * metadata arrays are allocated once and reused across calls, and every public operation is
 * synchronized on the session. After close, process throws and clear does nothing.
 */
package kr.co.sydavo.oriscene.fieldcapture

import java.io.Closeable

internal class NativeRevealSession private constructor(
    private var handle: Long,
    val configuration: NativeRevealConfiguration
) : Closeable {
    /**
     * Sized once from the native maximum for this handle, and at least one byte so that a zero or
     * negative maximum still yields an array; process never resizes it.
     */
    private val pixelBuffer = ByteArray(NativeRevealBridge.nativeMaxMaskPixels(handle).coerceAtLeast(1))

    // Filled by the native side in the same order as the NativeRevealFrame fields after pixels.
    private val outputMeta = IntArray(NativeRevealBridge.OUTPUT_META_COUNT)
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
        check(!closed) { "Native reveal session is closed." }
        // Points arrive as flat XYZ triples, so a length of 9 means three points; any remainder is
        // rejected before native code reads the array.
        require(currentFineSurfacePoints.size % 3 == 0) {
            "currentFineSurfacePoints must be interleaved XYZ values."
        }
        require(projection.viewMatrix.size == 16 && projection.projectionMatrix.size == 16) {
            "Coverage projection matrices must contain 16 elements."
        }
        val voxels = packNativeRevealVoxels(evidence)
        // Zeroed so that any field the native side leaves unset reads as zero or false, rather
        // than keeping its value from the previous frame.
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
        // The message includes the required pixel count from the metadata, so a failed status can
        // be compared against pixelBuffer's size.
        check(status == NativeRevealBridge.STATUS_OK) {
            "Native reveal process failed with status=$status, requiredPixels=${outputMeta[NativeRevealBridge.META_REQUIRED_PIXEL_COUNT]}"
        }
        return NativeRevealFrame(
            pixels = pixelBuffer,
            width = outputMeta[NativeRevealBridge.META_WIDTH],
            height = outputMeta[NativeRevealBridge.META_HEIGHT],
            valid = outputMeta[NativeRevealBridge.META_VALID] != 0,
            projectedRegionCount = outputMeta[NativeRevealBridge.META_PROJECTED_REGION_COUNT],
            openPixelCount = outputMeta[NativeRevealBridge.META_OPEN_PIXEL_COUNT],
            corePixelCount = outputMeta[NativeRevealBridge.META_CORE_PIXEL_COUNT],
            readyVoxelCount = outputMeta[NativeRevealBridge.META_READY_VOXEL_COUNT],
            newlyOpenedVoxelCount = outputMeta[NativeRevealBridge.META_NEWLY_OPENED_VOXEL_COUNT],
            openedVoxelCount = outputMeta[NativeRevealBridge.META_OPENED_VOXEL_COUNT],
            currentEligibleFinePointCount = outputMeta[NativeRevealBridge.META_CURRENT_ELIGIBLE_FINE_POINT_COUNT],
            addedPersistentFinePointCount = outputMeta[NativeRevealBridge.META_ADDED_PERSISTENT_FINE_POINT_COUNT],
            eligibleFinePointCount = outputMeta[NativeRevealBridge.META_ELIGIBLE_FINE_POINT_COUNT],
            persistentFineSaturated = outputMeta[NativeRevealBridge.META_PERSISTENT_FINE_SATURATED] != 0,
            requiredPixelCount = outputMeta[NativeRevealBridge.META_REQUIRED_PIXEL_COUNT],
            pixelsWritten = outputMeta[NativeRevealBridge.META_PIXELS_WRITTEN]
        )
    }

    @Synchronized
    fun clear() {
        if (!closed && handle != 0L) {
            NativeRevealBridge.nativeClear(handle)
        }
    }

    @Synchronized
    override fun close() {
        if (closed) return
        closed = true
        // The handle is zeroed before destroy so that later clear calls see 0 and skip the native
        // side, while closed prevents destroying it twice.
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
            if (!NativeRevealBridge.isAvailable) return null
            val created = NativeRevealBridge.nativeCreate(configuration)
            // A zero handle from nativeCreate means creation failed, so no session is built.
            if (created == 0L) return null
            return NativeRevealSession(created, configuration)
        }
    }
}
