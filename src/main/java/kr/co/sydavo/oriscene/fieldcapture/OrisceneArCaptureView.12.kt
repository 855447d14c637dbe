package kr.co.sydavo.oriscene.fieldcapture

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import com.google.ar.core.Camera
import com.google.ar.core.Frame
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.NotYetAvailableException
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.sqrt

// This file shows one part of the OrisceneArCaptureView class. This part covers the
// eligible-mask drawing pass, the native reveal failure fallback, camera motion logging,
// thermal state labelling, depth snapshot quality classification and point cloud acquisition.
// Members used here but declared in other parts of the class:
//   private fun logPointCloudDiagnostic(signature: String)
//   private fun displayRotation(): Int
//   private class RevealDiagnostics
class OrisceneArCaptureView(context: Context, appContext: AppContext) : ExpoView(context, appContext), GLSurfaceView.Renderer {
    private var viewportWidth = 1
    private var viewportHeight = 1

    private var backgroundRenderer: CameraBackgroundRenderer? = null
    private var eligibleMaskOverlay: EligibleMaskOverlay? = null
    private val poseGate = PoseDiscontinuityGate()
    private var lastDepthUsable = false
    private var lastDepthValidSampleCount = 0
    private val evidenceQualityPipeline = EvidenceQualityPipeline()
    private val nativeRevealConfiguration = activeNativeRevealConfiguration()
    private val nativeRevealSession: NativeRevealSession? = nativeRevealConfiguration.enableNativeReveal.takeIf { it }?.let { NativeRevealSession() }
    private var nativeRevealFailureSignature: String? = null
    private val publishedFineRevealSurface = AtomicReference(FineRevealSurfaceSnapshot.EMPTY)
    private val operatorRevealEvidence = OperatorRevealEvidence()
    private val operatorRevealMask = EligibleDisplayMask()

    @Volatile
    private var latestRevealDiagnostics: RevealDiagnostics? = null

    private fun drawEligibleMaskOnGlThread(
        frame: com.google.ar.core.Frame,
        view: FloatArray,
        projection: FloatArray,
        camera: Camera
    ) {
        val nowNs = SystemClock.elapsedRealtimeNanos()
        val tracking = camera.trackingState == TrackingState.TRACKING
        logRevealCameraMotion(camera = camera, tracking = tracking)
        val depthValid = lastDepthUsable && lastDepthValidSampleCount > 0
        // The thermal label selects a budget whose HUD interval throttles how often the mask is
        // rebuilt.
        val budget = CaptureThermalGovernor.resolve(CaptureThermalGovernor.fromThermalState(currentThermalStateLabel()))
        val shouldSample = CaptureThermalGovernor.shouldSample(
            nowNs = nowNs,
            lastSampleNs = lastEligibleMaskNs,
            intervalNs = budget.hudIntervalNs()
        )
        // The mask is rebuilt when the thermal interval has elapsed, when no mask exists yet, or
        // on every frame while tracking is lost.
        if (shouldSample || lastEligibleMaskFrame == null || !tracking) {
            lastEligibleMaskNs = nowNs
            val evidenceSnapshot = evidenceQualityPipeline.latestSnapshot()
            val fineSurface = publishedFineRevealSurface.get()
            val worldFrameEpoch = poseGate.worldFrameEpoch()
            // A fine surface published under a different world-frame epoch counts as stale and is
            // not accepted as current evidence.
            val fineSurfaceCurrentEpoch = fineSurface.worldFrameEpoch == worldFrameEpoch
            val activeDisplayRotation = displayRotation()
            val coverageProjection = CoverageProjection(
                viewMatrix = view,
                projectionMatrix = projection,
                displayRotation = coverageDisplayRotation(activeDisplayRotation)
            )
            val nativeFrame = try {
                nativeRevealSession?.process(
                    snapshot = evidenceSnapshot,
                    fineDepthWorldPositions = fineSurface.currentWorldPositions,
                    viewportWidth = viewportWidth,
                    viewportHeight = viewportHeight,
                    coverageProjection = coverageProjection,
                    trackingValid = tracking,
                    relocalizationStable = tracking,
                    fineDepthWorldFreshForCurrentEpoch = fineSurfaceCurrentEpoch,
                    currentFineEpoch = worldFrameEpoch.toLong()
                )
            } catch (error: Throwable) {
                // Failures are keyed by exception class and message, so a repeating failure is
                // logged once. A successful frame clears the key, so a later recurrence logs
                // again.
                val failureSignature = "${error::class.java.simpleName}:${error.message.orEmpty()}"
                if (failureSignature != nativeRevealFailureSignature) {
                    nativeRevealFailureSignature = failureSignature
                    Log.e("ORISCENE_AR", "ORISCENE_AR action=NATIVE_REVEAL_FAILED error=$failureSignature", error)
                }
                null
            }
            if (nativeFrame != null) {
                nativeRevealFailureSignature = null
            }
            // A null session, a thrown exception or a null result all fall back to an all-closed
            // mask, so nothing opens without a native frame.
            val nativeMaskFrame = nativeFrame?.asEligibleDisplayMaskFrame() ?: nativeRevealFailClosedMask()
            // Operator evidence is accepted as valid only while tracking, depth is usable and the
            // fine surface matches the current epoch.
            val operatorSnapshot = operatorRevealEvidence.update(
                fineSurface.currentWorldPositions,
                fineSurface.sourceFrameId,
                worldFrameEpoch,
                tracking && depthValid && fineSurfaceCurrentEpoch
            )
            val operatorMaskFrame = operatorRevealMask.generate(
                operatorSnapshot.eligibleWorldPositions,
                viewportWidth,
                viewportHeight,
                coverageProjection,
                tracking,
                tracking && fineSurfaceCurrentEpoch,
                fineSurfaceCurrentEpoch
            )
            // The displayed mask is the union of the native reveal mask and the operator reveal mask.
            val maskFrame = unionEligibleDisplayMaskFrames(nativeMaskFrame, operatorMaskFrame)
            lastEligibleMaskFrame = maskFrame
            val maxObservations = evidenceSnapshot.maximumObservationCount
            val maxBaselineMeters = evidenceSnapshot.maximumCameraBaselineMeters
            val maxViewAngleDegrees = evidenceSnapshot.maximumViewAngleDegrees
            // This is 0 when the snapshot holds no voxels.
            val maxViewBins = evidenceSnapshot.voxels.maxOfOrNull { it.viewDirectionBinCount } ?: 0
            val projectedFingerprints = maskFrame.projectedRegionCount
            val openPixels = maskFrame.openPixelCount
            // This guards against a zero-sized mask. For example, 540 open pixels in a 120×90 mask
            // give 5.0%.
            val openPercent = if (maskFrame.width > 0 && maskFrame.height > 0) {
                openPixels * 100.0 / (maskFrame.width * maskFrame.height)
            } else {
                0.0
            }
            val readyVoxelsNow = evidenceSnapshot.voxels.count { ReconstructionReadyEvidence.isPreviewEligible(it) }
            val fieldReadyVoxelsNow = nativeFrame?.readyVoxelCount ?: 0
            val openedVoxelCountNow = nativeFrame?.openedVoxelCount ?: 0
            val fineCurrentEligibleCount = nativeFrame?.currentEligibleFinePointCount ?: 0
            val finePersistentEligibleCount = nativeFrame?.eligibleFinePointCount ?: 0
            val newlyOpenedNow = nativeFrame?.newlyOpenedVoxelCount ?: 0
            val finePersistentSaturated = nativeFrame?.persistentFineSaturated ?: false
            val fineCurrentTotal = fineSurface.currentPointCount
            val finePersistentTotal = fineSurface.pointCount
            latestRevealDiagnostics = RevealDiagnostics(
                tracking,
                depthValid,
                readyVoxelsNow,
                fieldReadyVoxelsNow,
                openedVoxelCountNow,
                finePersistentEligibleCount,
                operatorSnapshot.eligiblePointCount,
                operatorSnapshot.emittedPointCount,
                projectedFingerprints,
                openPercent,
                maxObservations,
                maxBaselineMeters,
                maxViewAngleDegrees,
                maxViewBins
            )

            val logKey = "engine=cpp " +
                "tracking=$tracking " +
                "depth=$depthValid " +
                "voxels=${evidenceSnapshot.voxelCount} " +
                "strictReady=$readyVoxelsNow " +
                "fieldReady=$fieldReadyVoxelsNow " +
                "fineCurrent=$fineCurrentTotal " +
                "fineReobserved=$finePersistentTotal " +
                "fineCurrentEligible=$fineCurrentEligibleCount " +
                "finePersistent=$finePersistentEligibleCount " +
                "operatorEligible=${operatorSnapshot.eligiblePointCount} " +
                "operatorEmitted=${operatorSnapshot.emittedPointCount} " +
                "operatorCells=${operatorSnapshot.eligibleCellCount}/${operatorSnapshot.rememberedCellCount} " +
                "finePersistentSaturated=$finePersistentSaturated " +
                "fineEpochOk=$fineSurfaceCurrentEpoch " +
                "openedTotal=$openedVoxelCountNow " +
                "newlyOpened=$newlyOpenedNow " +
                "maxObs=$maxObservations " +
                "maxBaseline=${"%.3f".format(Locale.US, maxBaselineMeters)} " +
                "maxViewAngle=${"%.1f".format(Locale.US, maxViewAngleDegrees)} " +
                "maxViewBins=$maxViewBins " +
                "projectedSamples=$projectedFingerprints " +
                "open=$openPixels " +
                "openPct=${"%.1f".format(Locale.US, openPercent)}"
            // The log line is written only when some value in it changes, not on every sample.
            if (logKey != lastEligibleMaskLogSignature) {
                lastEligibleMaskLogSignature = logKey
                Log.i("ORISCENE_AR", "ORISCENE_AR action=ELIGIBLE_MASK $logKey")
            }
        }

        // The most recent mask is drawn on every frame, including frames where it was not rebuilt.
        lastEligibleMaskFrame?.let { maskFrame ->
            // The mask is drawn only together with an available camera texture.
            val cameraTextureId = backgroundRenderer?.textureId
            if (cameraTextureId != null) {
                eligibleMaskOverlay?.draw(maskFrame, frame, cameraTextureId)
            }
        }
    }

    /** Fail-closed fallback used when the native reveal engine yields no frame:
     * an all-closed mask sized like the coverage mask. */
    private fun nativeRevealFailClosedMask(): EligibleDisplayMaskFrame {
        val mask = coverageMaskDimensions(
            viewportWidth = viewportWidth,
            viewportHeight = viewportHeight,
            config = CoverageMaskConfiguration(
                downsampleFactor = nativeRevealConfiguration.downsampleFactor,
                maximumMaskPixels = nativeRevealConfiguration.maximumMaskPixels
            )
        )
        // A fresh ByteArray is zero-filled, so every pixel starts closed, which matches
        // openPixelCount = 0.
        return EligibleDisplayMaskFrame(
            alpha = ByteArray(mask.pixelCount),
            width = mask.width,
            height = mask.height,
            projected = false,
            projectedRegionCount = 0,
            depthCandidateCount = 0,
            openPixelCount = 0
        )
    }

    private var lastEligibleMaskNs = 0L
    private var lastEligibleMaskFrame: EligibleDisplayMaskFrame? = null
    private var lastRevealMotionLogElapsedMs = 0L
    private var revealMotionOriginTranslation: FloatArray? = null
    private var revealMotionOriginQuaternion: FloatArray? = null
    private var lastEligibleMaskLogSignature: String? = null

    private fun logRevealCameraMotion(camera: Camera, tracking: Boolean) {
        // No pose is read while not tracking, so the origin is never taken from an untracked pose.
        if (!tracking) return
        val pose = camera.pose
        val t = pose.translation
        val q = pose.rotationQuaternion
        // The origin is captured on the first tracking frame and is not reset here, so both
        // figures are measured from that first pose.
        if (revealMotionOriginTranslation == null || revealMotionOriginQuaternion == null) {
            revealMotionOriginTranslation = t.copyOf()
            revealMotionOriginQuaternion = q.copyOf()
        }
        val now = SystemClock.elapsedRealtime()
        // Motion is logged at most once per second. The origin is still captured on throttled
        // calls.
        if (now - lastRevealMotionLogElapsedMs < 1_000L) return
        lastRevealMotionLogElapsedMs = now
        val originT = revealMotionOriginTranslation ?: return
        val dx = t[0] - originT[0]
        val dy = t[1] - originT[1]
        val dz = t[2] - originT[2]
        val baselineMeters = sqrt((dx * dx + dy * dy + dz * dz).toDouble())
        val originQ = revealMotionOriginQuaternion ?: return
        // The dot product is clamped to [-1, 1] because float rounding can push it slightly past
        // 1, and acos would then return NaN.
        val dot = (
            q[0] * originQ[0] +
                q[1] * originQ[1] +
                q[2] * originQ[2] +
                q[3] * originQ[3]
        ).coerceIn(-1.0f, 1.0f)
        // A quaternion and its negation describe the same rotation, so the absolute dot product is
        // used and the angle is 2·acos(|dot|). For example, |dot| = 0.9659 gives 2 × 15° = 30°.
        val rotationDegrees = 2.0 * acos(kotlin.math.abs(dot).toDouble()) * 180.0 / PI
        Log.i(
            "ORISCENE_AR",
            "ORISCENE_AR action=REVEAL_MOTION " +
                "baselineFromOrigin=${"%.3f".format(Locale.US, baselineMeters)} " +
                "rotationFromOrigin=${"%.1f".format(Locale.US, rotationDegrees)}"
        )
    }

    private fun currentThermalStateLabel(): String {
        // PowerManager.currentThermalStatus needs API 29, so older releases report "unknown".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "unknown"
        val powerManager = context.getSystemService(PowerManager::class.java) ?: return "unknown"
        // Light and moderate both map to "fair", and critical, emergency and shutdown all map to
        // "critical".
        return when (powerManager.currentThermalStatus) {
            PowerManager.THERMAL_STATUS_NONE -> "nominal"
            PowerManager.THERMAL_STATUS_LIGHT,
            PowerManager.THERMAL_STATUS_MODERATE -> "fair"
            PowerManager.THERMAL_STATUS_SEVERE -> "serious"
            PowerManager.THERMAL_STATUS_CRITICAL,
            PowerManager.THERMAL_STATUS_EMERGENCY,
            PowerManager.THERMAL_STATUS_SHUTDOWN -> "critical"
            else -> "unknown"
        }
    }

    private fun classifyDepthSnapshotQuality(
        depth: DepthFrameSnapshot,
        trackingValid: Boolean,
        acceptedTriangleCount: Int,
        rejectedTriangleCount: Int,
        sampledVertexCount: Int = 0,
        sampledValidVertices: Int = 0
    ): DepthGeometryQuality {
        val policy = DepthRangePolicy.DEFAULT
        val validDepths = ArrayList<Float>(minOf(depth.validSamples, 4096))
        var confidenceSum = 0L
        var confidenceCount = 0
        // The stride keeps roughly 4096 depth samples per frame. For example, 256×192 = 49152
        // samples give a step of 12, and frames of 4096 samples or fewer use every sample.
        val step = maxOf(1, (depth.width * depth.height) / 4096)
        for (i in depth.depthMm.indices step step) {
            val mm = depth.depthMm[i]
            if (policy.isDepthSamplePhysicallyValid(mm)) {
                validDepths += mm / 1000.0f
                if (depth.confidenceAvailable) {
                    // getOrNull skips indices past the end of a shorter confidence array instead
                    // of throwing.
                    val conf = depth.confidence?.getOrNull(i)
                    if (conf != null) {
                        confidenceSum += conf
                        confidenceCount += 1
                    }
                }
            }
        }
        validDepths.sort()
        // For an even count this takes the upper middle value. For example, 4 depths give index 2.
        val medianDepth = validDepths.takeIf { it.isNotEmpty() }?.let { it[it.size / 2] }
        // The 90th percentile index is truncated. With 11 valid depths, (11-1)×0.9 = 9, so the
        // tenth-smallest depth is used. Both statistics are null when no sampled depth is valid.
        val p90Depth = validDepths.takeIf { it.isNotEmpty() }?.let { it[((it.size - 1) * 0.9).toInt()] }
        return DepthGeometryQuality.classify(
            validDepthSamples = depth.validSamples,
            totalDepthSamples = depth.width * depth.height,
            sampledVertexCount = sampledVertexCount,
            sampledValidVertices = sampledValidVertices,
            medianDepthMeters = medianDepth,
            p90DepthMeters = p90Depth,
            acceptedTriangleCount = acceptedTriangleCount,
            rejectedTriangleCount = rejectedTriangleCount,
            confidenceAvailable = depth.confidenceAvailable,
            meanConfidence = if (confidenceCount > 0) confidenceSum.toFloat() / confidenceCount else null,
            trackingStable = trackingValid
        )
    }

    private fun acquirePointCloudPoints(frame: com.google.ar.core.Frame): List<GeometryPoint> {
        val points = mutableListOf<GeometryPoint>()
        try {
            // use closes the point cloud even when reading throws, which releases the ARCore
            // resource.
            frame.acquirePointCloud().use { pointCloud ->
                val buffer = pointCloud.points
                val originalPosition = buffer.position()
                val originalLimit = buffer.limit()
                val remaining = buffer.remaining()
                // Each point is stored as four floats: x, y, z and confidence.
                val floatCount = remaining / 4
                val cap = 192
                // The stride spreads at most 192 samples across the cloud. For example, 1000
                // points give a step of 5, which yields up to 200 candidates, and the loop stops
                // at 192.
                val step = maxOf(1, floatCount / cap)
                var i = 0
                while (i < floatCount && points.size < cap) {
                    val base = i * 4
                    // The absolute get(index) reads leave the buffer position unchanged.
                    val x = buffer.get(base)
                    val y = buffer.get(base + 1)
                    val z = buffer.get(base + 2)
                    // Confidence is clamped to [0, 1] before it is stored.
                    val confidence = buffer.get(base + 3).coerceIn(0.0f, 1.0f)
                    points += GeometryPoint(
                        x = x,
                        y = y,
                        z = z,
                        confidence = confidence,
                        source = "point-cloud"
                    )
                    i += step
                }
                logPointCloudDiagnostic(
                    "state=ACQUIRED " +
                        "bufferPosition=$originalPosition " +
                        "bufferLimit=$originalLimit " +
                        "remaining=$remaining " +
                        "sourcePoints=$floatCount " +
                        "sampled=${points.size}"
                )
            }
        } catch (_: NotYetAvailableException) {
            logPointCloudDiagnostic("state=NOT_YET_AVAILABLE")
        } catch (error: Exception) {
            logPointCloudDiagnostic("state=ERROR type=${error.javaClass.simpleName}")
        }
        return points
    }

}
