/*
 * Copies one ARCore depth image (full or raw, chosen by preference with fallback to the other
 * kind) into a DepthFrameSnapshot. It reads each 16-bit sample through the plane strides into a
 * row-major int array and counts samples that the DepthRangePolicy accepts. It attaches the
 * raw-depth confidence image only when its timestamp and size match. It takes pose, intrinsics and
 * CPU image mapping from DepthPosePolicy. Every acquired image is closed before a snapshot is
 * returned. The object keeps mutable diagnostic state across calls, so that repeated identical
 * buffer summaries are logged at most once per 5 seconds.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.media.Image
import android.os.SystemClock
import android.util.Log

import com.google.ar.core.Camera
import com.google.ar.core.Frame
import com.google.ar.core.exceptions.NotYetAvailableException

import java.nio.ByteOrder

/**
 * Copies an ARCore depth image into a [DepthFrameSnapshot]. The Image is closed
 * once the snapshot has been built.
 *
 * Confidence is attached only when the confidence image timestamp is aligned
 * with the depth image and both images have the same size.
 */
internal object DepthFrameSnapshotFactory {
    /**
     * Last signature that logRawDepthDiagnostic actually logged; together with the next field it
     * decides whether an identical summary is suppressed.
     */
    private var lastDepthDiagnosticSignature = ""
    /**
     * SystemClock.elapsedRealtime value in milliseconds of the last emitted log; it is updated
     * only when a line is logged.
     */
    private var lastDepthDiagnosticElapsedMs = 0L

    /**
     * Returns null when no depth image can be acquired or when copying fails; every exception is
     * swallowed, so callers only ever see a snapshot or null.
     */
    fun acquire(
        frame: Frame,
        camera: Camera,
        preferRawDepth: Boolean = false,
        rangePolicy: DepthRangePolicy = DepthRangePolicy.DEFAULT,
        poseHistory: ArPoseHistory? = null,
    ): DepthFrameSnapshot? {
        try {
            // The snapshot's mode may differ from preferRawDepth, because acquireDepthImage falls
            // back to the other kind.
            val acquired = acquireDepthImage(frame, preferRawDepth) ?: return null
            val snapshot = copyAcquiredDepth(acquired, camera, frame, rangePolicy, poseHistory)
            /*
             * When the full-depth frame has no physically valid sample, try the
             * raw frame and use it only if it has at least one valid sample.
             */
            if (snapshot != null && snapshot.validSamples == 0 &&
                snapshot.acquisitionMode == DepthAcquisitionMode.FULL_DEPTH &&
                !preferRawDepth
            ) {
                // Reached only for a full-depth snapshot with zero valid samples when the caller
                // did not ask for raw depth; if raw cannot be acquired, control falls through and
                // the full-depth snapshot is returned.
                val rawAcquired = acquireRawDepthImageOnly(frame)
                if (rawAcquired != null) {
                    val rawSnapshot = copyAcquiredDepth(rawAcquired, camera, frame, rangePolicy, poseHistory)
                    if (rawSnapshot != null && rawSnapshot.validSamples > 0) {
                        return rawSnapshot
                    }
                    // The raw snapshot is dropped here (null or zero valid samples); its image was
                    // already closed inside copyAcquiredDepth.
                    return snapshot
                }
            }
            return snapshot
        } catch (_: NotYetAvailableException) {
            // A failure from acquisition or copying yields null instead of propagating; images
            // acquired before the failure were closed by copyAcquiredDepth's use block.
            return null
        } catch (_: Exception) {
            return null
        }
    }

    /**
     * Pairs an image with the mode it was actually acquired in, so the snapshot records the true
     * mode after any fallback; copyAcquiredDepth takes ownership and closes the image.
     */
    private data class AcquiredDepth(
        val image: Image,
        val mode: DepthAcquisitionMode,
    )

    /** Second probe used only after full depth returns no physically valid sample. */
    private fun acquireRawDepthImageOnly(frame: Frame): AcquiredDepth? {
        return try {
            AcquiredDepth(
                image = frame.acquireRawDepthImage16Bits(),
                mode = DepthAcquisitionMode.RAW_DEPTH,
            )
        } catch (_: NotYetAvailableException) {
            null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Acquires the preferred depth image (raw or full) and falls back to the
     * other kind when the preferred one cannot be acquired.
     */
    private fun acquireDepthImage(frame: Frame, preferRawDepth: Boolean): AcquiredDepth? {
        // Raw first, then full: with preferRawDepth true and raw throwing, the result is a
        // FULL_DEPTH image, or null if that also throws.
        if (preferRawDepth) {
            try {
                return AcquiredDepth(frame.acquireRawDepthImage16Bits(), DepthAcquisitionMode.RAW_DEPTH)
            } catch (_: NotYetAvailableException) {
                // Fall through to full depth when raw is not yet available.
            } catch (_: Exception) {
            }
            try {
                return AcquiredDepth(frame.acquireDepthImage16Bits(), DepthAcquisitionMode.FULL_DEPTH)
            } catch (_: NotYetAvailableException) {
                return null
            } catch (_: Exception) {
                return null
            }
        }

        // Default order is the reverse: full depth first, raw depth only if full depth throws.
        try {
            return AcquiredDepth(frame.acquireDepthImage16Bits(), DepthAcquisitionMode.FULL_DEPTH)
        } catch (_: NotYetAvailableException) {
            // Full depth is not ready yet; fall back to raw depth.
        } catch (_: Exception) {
            // Other failures also fall back to raw depth.
        }
        try {
            return AcquiredDepth(frame.acquireRawDepthImage16Bits(), DepthAcquisitionMode.RAW_DEPTH)
        } catch (_: NotYetAvailableException) {
            return null
        } catch (_: Exception) {
            return null
        }
    }

    private fun copyAcquiredDepth(
        acquired: AcquiredDepth,
        camera: Camera,
        frame: Frame,
        rangePolicy: DepthRangePolicy,
        poseHistory: ArPoseHistory?,
    ): DepthFrameSnapshot? {
        return try {
            // use closes the depth image on every exit, including the early null returns below and
            // any exception.
            acquired.image.use { image ->
                val acquisitionMode = acquired.mode
                val plane = image.planes.firstOrNull() ?: return null
                val width = image.width
                val height = image.height
                if (width <= 0 || height <= 0) return null

                // Sets the buffer's byte order to native so that getShort decodes each two-byte
                // sample in native order.
                val depthBuffer = plane.buffer.order(ByteOrder.nativeOrder())
                val bufferPosition = depthBuffer.position()
                val bufferLimit = depthBuffer.limit()
                // Row-major, one entry per pixel: pixel (x, y) is stored at y * width + x,
                // independent of the strides.
                val depthMillimeters = IntArray(width * height)
                var validSamples = 0
                var rawNonZeroSamples = 0
                // Sentinel replaced by zero in the log when no non-zero sample exists.
                var rawMinimumMm = Int.MAX_VALUE
                var rawMaximumMm = 0

                for (y in 0 until height) {
                    for (x in 0 until width) {
                        // Byte offset from the plane strides, not a sample index. With rowStride
                        // 320 and pixelStride 2, pixel (3, 1) starts at byte 326. getShort(byteOffset)
                        // is absolute, so the buffer position is ignored.
                        val byteOffset = y * plane.rowStride + x * plane.pixelStride
                        // Offsets outside the buffer read as zero.
                        val value = if (byteOffset in 0..(bufferLimit - 2)) {
                            // The mask reads the short as unsigned, so a stored 0xFFFF gives 65535
                            // rather than -1; the range check above guarantees both bytes lie
                            // below the limit.
                            depthBuffer.getShort(byteOffset).toInt() and 0xffff
                        } else {
                            0
                        }
                        depthMillimeters[(y * width) + x] = value
                        // These raw statistics count every non-zero sample, whether or not the
                        // range policy accepts it.
                        if (value > 0) {
                            rawNonZeroSamples += 1
                            rawMinimumMm = minOf(rawMinimumMm, value)
                            rawMaximumMm = maxOf(rawMaximumMm, value)
                        }

                        // validSamples is what acquire checks to decide on the raw-depth retry.
                        if (rangePolicy.isDepthSamplePhysicallyValid(value)) {
                            validSamples += 1
                        }
                    }
                }
                // Logs the raw buffer layout and sample statistics before confidence and pose are
                // resolved, so the summary is emitted even if a later step throws.
                logRawDepthDiagnostic(
                    mode = acquisitionMode,
                    width = width,
                    height = height,
                    rowStride = plane.rowStride,
                    pixelStride = plane.pixelStride,
                    bufferPosition = bufferPosition,
                    bufferLimit = bufferLimit,
                    rawNonZeros = rawNonZeroSamples,
                    rawMinMm = if (rawNonZeroSamples > 0) rawMinimumMm else 0,
                    rawMaxMm = rawMaximumMm,
                    validSamples = validSamples,
                )

                // Defaults kept whenever confidence is missing, misaligned, a different size or
                // fails while being read.
                var confidence: IntArray? = null
                var confidenceAvailable = false
                var provenance = DepthConfidenceProvenance.NO_CONFIDENCE
                // Confidence is used only when it is aligned with the depth
                // image and has the same size; failures leave it unavailable.
                val confidenceImage = try {
                    // The raw-depth confidence image is requested in either acquisition mode.
                    frame.acquireRawDepthConfidenceImage()
                } catch (_: NotYetAvailableException) {
                    null
                } catch (_: Exception) {
                    null
                }
                try {
                    // use closes the confidence image even when it is rejected or reading it
                    // throws.
                    confidenceImage?.use { confidenceImageValue ->
                        val depthTimestamp = depthImageTimestampNs(frame.timestamp, image.timestamp)
                        val confidenceTimestamp = depthImageTimestampNs(
                            frame.timestamp,
                            confidenceImageValue.timestamp,
                        )
                        // If the timestamps are not aligned or the sizes differ, confidence stays
                        // null and the provenance stays NO_CONFIDENCE.
                        if (depthConfidenceTimestampsAligned(depthTimestamp, confidenceTimestamp) &&
                            confidenceImageValue.width == width &&
                            confidenceImageValue.height == height
                        ) {
                            val confidencePlane = confidenceImageValue.planes.firstOrNull()
                            if (confidencePlane != null) {
                                val confidenceBuffer = confidencePlane.buffer.order(ByteOrder.nativeOrder())
                                val values = IntArray(width * height)
                                for (y in 0 until height) {
                                    for (x in 0 until width) {
                                        val byteOffset = y * confidencePlane.rowStride + x * confidencePlane.pixelStride
                                        // One byte per confidence sample; masking gives 0 to 255,
                                        // so a stored byte of -1 becomes 255, and offsets past the
                                        // limit read as zero.
                                        val value = if (byteOffset in 0 until confidenceBuffer.limit()) {
                                            confidenceBuffer.get(byteOffset).toInt() and 0xff
                                        } else {
                                            0
                                        }
                                        values[(y * width) + x] = value
                                    }
                                }
                                // Assigned only after the whole array is filled, so an exception
                                // mid-loop leaves no partial confidence attached.
                                confidence = values
                                confidenceAvailable = true
                                provenance = DepthConfidenceProvenance.OBSERVED_DEPTH_CONFIDENCE
                            }
                        }
                    }
                } catch (_: NotYetAvailableException) {
                } catch (_: Exception) {
                }

                val frameTimestamp = frame.timestamp
                // The same derivation as the depth timestamp used for the confidence check, reused
                // as both the depth and depth-chain timestamp.
                val resolvedDepthTimestamp = depthImageTimestampNs(frameTimestamp, image.timestamp)
                val intrinsics = camera.imageIntrinsics
                val focalLength = intrinsics.focalLength
                val principalPoint = intrinsics.principalPoint
                val dimensions = intrinsics.imageDimensions
                val poseArray = FloatArray(16)
                // Fills the 16 floats from the current camera pose as a 4x4 matrix in ARCore's
                // column-major layout.
                camera.pose.toMatrix(poseArray, 0)
                val currentCpuMapping = DepthCoordinateMapper.snapshotMappingFromFrame(
                    frame = frame,
                    depthWidth = width,
                    depthHeight = height,
                )
                val currentIntrinsics = DepthCameraIntrinsics(
                    focalLengthX = focalLength[0],
                    focalLengthY = focalLength[1],
                    principalPointX = principalPoint[0],
                    principalPointY = principalPoint[1],
                    imageWidth = dimensions[0],
                    imageHeight = dimensions[1],
                )
                // The current pose, intrinsics and mapping are only inputs; the snapshot stores
                // what the resolution returns, together with its pose timestamp, depth-to-pose
                // delta, policy and fusion eligibility.
                val resolution = DepthPosePolicy.resolve(
                    acquisitionMode = acquisitionMode,
                    depthTimestampNs = resolvedDepthTimestamp,
                    frameTimestampNs = frameTimestamp,
                    currentPoseMatrix = poseArray,
                    currentIntrinsics = currentIntrinsics,
                    currentMapping = currentCpuMapping,
                    poseHistory = poseHistory,
                )

                // This expression is the value of the use block and so becomes the method's return
                // value.
                DepthFrameSnapshot(
                    depthTimestampNs = resolvedDepthTimestamp,
                    width = width,
                    height = height,
                    depthMm = depthMillimeters,
                    rowStride = plane.rowStride,
                    pixelStride = plane.pixelStride,
                    confidence = confidence,
                    confidenceAvailable = confidenceAvailable,
                    confidenceProvenance = provenance,
                    acquisitionMode = acquisitionMode,
                    // Pose, intrinsics and CPU image mapping come from the pose resolution.
                    intrinsics = resolution.intrinsics,
                    poseMatrix = resolution.poseMatrix,
                    validSamples = validSamples,
                    cpuImageMapping = resolution.cpuImageMapping,
                    depthChainTimestampNs = resolvedDepthTimestamp,
                    frameTimestampNs = frameTimestamp,
                    poseTimestampNs = resolution.poseTimestampNs,
                    depthToPoseTimestampDeltaNs = resolution.depthToPoseDeltaNs,
                    poseMatchPolicy = resolution.policy,
                    canonicalFusionEligible = resolution.canonicalFusionEligible,
                )
            }
        } catch (_: Exception) {
            // Any failure after acquisition, including in pose resolution, discards the snapshot;
            // use has already closed the depth image.
            null
        }
    }

    /**
     * Logs a summary of the raw depth buffer. An unchanged signature is logged
     * at most once every 5 seconds.
     */
    private fun logRawDepthDiagnostic(
        mode: DepthAcquisitionMode,
        width: Int,
        height: Int,
        rowStride: Int,
        pixelStride: Int,
        bufferPosition: Int,
        bufferLimit: Int,
        rawNonZeros: Int,
        rawMinMm: Int,
        rawMaxMm: Int,
        validSamples: Int,
    ) {
        // The signature includes the sample counts and range, so a change in buffer content logs
        // at once, not only a change in layout.
        val signature = "mode=${mode.wireValue} size=${width}x$height rowStride=$rowStride " +
            "pixelStride=$pixelStride bufferPosition=$bufferPosition bufferLimit=$bufferLimit " +
            "rawNonZero=$rawNonZeros rawMinMm=$rawMinMm rawMaxMm=$rawMaxMm valid=$validSamples"
        val nowMs = SystemClock.elapsedRealtime()
        // With an identical signature logged at 1000 ms, calls at 3000 ms are skipped, and a call
        // at 6500 ms logs again because 5500 is not below 5000.
        if (signature == lastDepthDiagnosticSignature && nowMs - lastDepthDiagnosticElapsedMs < 5_000L) return
        lastDepthDiagnosticSignature = signature
        lastDepthDiagnosticElapsedMs = nowMs
        Log.i("ORISCENE_DEPTH", "ORISCENE_DEPTH action=RAW_BUFFER $signature")
    }
}
