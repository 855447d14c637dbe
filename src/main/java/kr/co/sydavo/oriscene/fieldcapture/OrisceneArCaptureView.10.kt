package kr.co.sydavo.oriscene.fieldcapture

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.util.Log
import com.google.ar.core.Camera
import com.google.ar.core.CameraIntrinsics
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Pose
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

class OrisceneArCaptureView(context: Context, appContext: AppContext) : ExpoView(context, appContext), GLSurfaceView.Renderer {
    private var appliedDisplayGeometry: ArDisplayGeometry? = null
    private var arEvidenceWriter: ArEvidenceWriter? = null
    private var displayGeometryUpdateCount: Int = 0
    private var lastCurrentFrameGrid: LiveDepthMeshSnapshot? = null
    private var lastDepthAcquisitionMode: DepthAcquisitionMode? = null
    private var lastDepthConfidenceAvailable: Boolean = false
    private var lastDepthTimestampNs: Long = 0L
    private var lastMeshGpuUploadNs: Long = 0L
    private var lastMeshThrottleLogMs: Long = 0L
    /**
     * Zero means no mesh has reached the GPU yet, which the throttle path uses to decide whether
     * to hide the renderer.
     */
    private var lastUploadedTriangleCount: Int = 0
    /**
     * This is set when a new mesh is waiting and stays true until an upload succeeds.
     */
    private var meshGpuDirty: Boolean = false
    private var meshRenderer: LiveDepthMeshRenderer? = null
    private val surfaceFusion = SurfaceFusionEngine()
    private val worldMesh = WorldMeshAccumulator()
    private val poseGate = PoseDiscontinuityGate()
    private val geometryQueue = GeometryAnalysisQueue()
    /**
     * A single pending slot. A newer publication overwrites an unapplied older one, so only the
     * latest geometry reaches the GL thread.
     */
    private val publishedGeometry = AtomicReference<PublishedGeometry?>(null)
    private val publishedWorldPoints = AtomicReference<List<GeometryPoint>>(emptyList())
    private val publishedQualityStyle = AtomicReference<WireframeLineStyle>()
    @Volatile
    private lateinit var latestRevealDiagnostics: RevealDiagnostics
    /**
     * The lateinit fields here throw if read before their first assignment. Both
     * applyPublishedGeometryOnGlThread and publishArFrameSummary read several of them
     * unconditionally.
     */
    private lateinit var lastMeshSnapshot: LiveDepthMeshSnapshot
    private lateinit var lastRenderMode: String
    @Volatile
    private lateinit var liveMeshGuideMode: LiveMeshGuideMode
    @Volatile
    private lateinit var lastMeshAdaptive: LiveMeshAdaptiveResult
    private var configuredDepthMode: Config.DepthMode? = null
    private lateinit var lastWorldFrameState: WorldFrameContinuity
    private lateinit var lastGeometryDecision: GeometrySourceDecision
    private lateinit var lastDepthConfidenceProvenance: DepthConfidenceProvenance

    private fun applyPublishedGeometryOnGlThread() {
        // Takes the pending geometry and clears the slot in one step, so each publication is
        // applied at most once even if the publisher races this thread.
        val published = publishedGeometry.getAndSet(null)
        if (published != null) {
            lastMeshSnapshot = published.mesh
            lastRenderMode = published.renderMode
            lastGeometryDecision = published.decision
            // Remembered so that later calls with no new publication keep reapplying the same
            // style.
            publishedQualityStyle.set(published.qualityStyle)
            meshRenderer?.setQualityStyle(published.qualityStyle)
        } else {
            // With nothing newly published, the last stored style is reapplied on every call.
            meshRenderer?.setQualityStyle(publishedQualityStyle.get())
        }
        // The style is applied on every call, but the mesh upload below runs only after something
        // marked it dirty.
        if (!meshGpuDirty) {
            return
        }
        // The mesh is uploaded to the GPU only when the throttle interval allows it.
        val nowNs = SystemClock.elapsedRealtimeNanos()
        val uploadMode = lastMeshAdaptive.gpuUploadMode
        // The interval depends on both the recording state and the adaptive upload mode, so
        // starting a recording can change how often uploads happen.
        val intervalNs = liveMeshIntervalNs(CaptureRuntimeState.recordingActive, uploadMode)
        val shouldUpload = shouldUploadLiveMeshNow(
            nowNs,
            lastMeshGpuUploadNs,
            intervalNs,
            lastMeshSnapshot.triangleCount,
            lastUploadedTriangleCount,
            liveMeshGuideMode == LiveMeshGuideMode.CAMERA_ONLY,
        )
        if (shouldUpload) {
            meshRenderer?.update(lastMeshSnapshot)
            lastMeshGpuUploadNs = nowNs
            lastUploadedTriangleCount = lastMeshSnapshot.triangleCount
            // The dirty flag is cleared only on an actual upload, so a throttled mesh is retried
            // on the next call rather than dropped.
            meshGpuDirty = false
        } else {
            val nowMs = SystemClock.elapsedRealtime()
            // Throttle logging is limited to once per 2000 ms. At 60 calls per second, that is
            // about one line per 120 throttled calls.
            if (nowMs - lastMeshThrottleLogMs >= 2000L) {
                lastMeshThrottleLogMs = nowMs
                Log.i(
                    "ORISCENE_MESH",
                    "ORISCENE_MESH action=HIDE reason=GPU_UPLOAD_THROTTLED intervalNs=$intervalNs mode=" +
                        "${uploadMode.wireValue} pressure=${lastMeshAdaptive.pressureLevel.name}" +
                        " vertexCount=${lastMeshSnapshot.vertexCount} triangleCount=${lastMeshSnapshot.triangleCount}"
                )
            }
            // The hide reason is published only while nothing has been uploaded yet. A mesh that
            // was already uploaded stays visible while newer updates are throttled.
            if (lastUploadedTriangleCount <= 0) {
                meshRenderer?.publishExternalHideReason("GPU_UPLOAD_THROTTLED")
            }
        }
    }

    private fun publishArFrameSummary(
        frame: Frame,
        camera: Camera,
        depthUsable: Boolean,
        pointCloudUsable: Boolean,
        durationMs: Double,
    ) {
        val pose: Pose = camera.pose
        val intrinsics: CameraIntrinsics = camera.imageIntrinsics
        val focal = intrinsics.focalLength
        val principal = intrinsics.principalPoint
        val dimensions = intrinsics.imageDimensions
        val snapshot = surfaceFusion.snapshot()
        // This reference starts as an empty list, so before any points are published the payload
        // has zero world points and worldPointsAvailable is false.
        val durableWorldPoints = publishedWorldPoints.get()!!
        val durableWorldPointPayload = durableWorldPoints.map { point ->
            mapOf(
                "x" to point.x.toDouble(),
                "y" to point.y.toDouble(),
                "z" to point.z.toDouble(),
                "confidence" to point.confidence.toDouble(),
                "source" to point.source,
                "provenance" to point.provenance.name.lowercase(Locale.ROOT),
            )
        }
        // Quality is judged only from the surface snapshot's cell count and percent. The other
        // inputs are fixed to null or false under the "dim-only" label.
        val frameProductQuality = assessObservedSceneQuality(
            ObservedSceneQualityInput(
                snapshot.observedCellCount,
                snapshot.observedSurfaceQualityPercent,
                null,
                null,
                "dim-only",
                null,
                false,
                false,
            )
        )
        val observedElapsedRealtimeNs = SystemClock.elapsedRealtimeNanos()
        // Nanosecond timestamps are sent as strings because values above 2^53 lose precision when
        // carried as doubles.
        val arPayload: Map<String, Any?> = mapOf(
            "frameTimestampNs" to frame.timestamp.toString(),
            "observedElapsedRealtimeNs" to observedElapsedRealtimeNs.toString(),
            "trackingState" to camera.trackingState.name.lowercase(Locale.ROOT),
            "trackingFailureReason" to camera.trackingFailureReason.name.lowercase(Locale.ROOT),
            "pose" to mapOf(
                "translation" to mapOf(
                    "x" to pose.tx().toDouble(),
                    "y" to pose.ty().toDouble(),
                    "z" to pose.tz().toDouble(),
                ),
                "quaternion" to mapOf(
                    "x" to pose.qx().toDouble(),
                    "y" to pose.qy().toDouble(),
                    "z" to pose.qz().toDouble(),
                    "w" to pose.qw().toDouble(),
                ),
            ),
            "intrinsics" to mapOf(
                "focalLengthX" to focal[0].toDouble(),
                "focalLengthY" to focal[1].toDouble(),
                "principalPointX" to principal[0].toDouble(),
                "principalPointY" to principal[1].toDouble(),
                "imageWidth" to dimensions[0],
                "imageHeight" to dimensions[1],
            ),
            "worldPoints" to durableWorldPointPayload,
            "worldPointCount" to durableWorldPointPayload.size,
            "worldPointsAvailable" to durableWorldPointPayload.isNotEmpty(),
            "pointCloudAvailable" to (pointCloudUsable || durableWorldPointPayload.isNotEmpty()),
            "depthAvailable" to depthUsable,
            "depthTimestampNs" to lastDepthTimestampNs.toString(),
            "depthAcquisitionMode" to (lastDepthAcquisitionMode?.wireValue ?: "NONE"),
            "rawDepthOnlyConfigured" to (configuredDepthMode == Config.DepthMode.RAW_DEPTH_ONLY),
            "geometrySource" to lastGeometryDecision.source.wireValue,
            "geometryFreshness" to lastGeometryDecision.freshness.wireValue,
            "geometryExists" to lastGeometryDecision.geometryExists,
            "renderMode" to lastRenderMode,
            "triangleCount" to lastMeshSnapshot.triangleCount,
            "vertexCount" to lastMeshSnapshot.vertexCount,
            "surfaceCoveragePercent" to snapshot.observedSurfaceQualityPercent,
            "observedSurfaceQualityPercent" to snapshot.observedSurfaceQualityPercent,
            "worldEvidenceQualityPercent" to snapshot.worldEvidenceQualityPercent,
            "surfaceCellCount" to snapshot.observedCellCount,
            "goodSurfaceCellCount" to snapshot.goodCellCount,
            "observedCellCount" to snapshot.observedCellCount,
            "coverageMeaning" to "tracked-surface-confidence",
            "observedSurfaceQuality" to frameProductQuality.observedSurfaceQuality.wireValue,
            "sceneCompleteness" to frameProductQuality.sceneCompleteness.wireValue,
            "operatorTargetDefined" to false,
            "operatorTargetVerified" to false,
            "worldFrameContinuity" to lastWorldFrameState.wireValue,
            "worldFrameEpoch" to poseGate.worldFrameEpoch(),
            "depthConfidenceAvailable" to lastDepthConfidenceAvailable,
            "depthConfidenceProvenance" to lastDepthConfidenceProvenance.name,
            "revealTrackingValid" to latestRevealDiagnostics.trackingValid,
            "revealDepthValid" to latestRevealDiagnostics.depthValid,
            "revealEligibilityMode" to "field-observed-v1",
            "revealReadyVoxelCount" to latestRevealDiagnostics.readyVoxelCount,
            "revealFieldReadyVoxelCount" to latestRevealDiagnostics.fieldReadyVoxelCount,
            "revealOpenedVoxelCount" to latestRevealDiagnostics.openedVoxelCount,
            "revealFineEligiblePointCount" to latestRevealDiagnostics.fineEligiblePointCount,
            "revealOperatorEligiblePointCount" to latestRevealDiagnostics.operatorEligiblePointCount,
            "revealOperatorEmittedPointCount" to latestRevealDiagnostics.operatorEmittedPointCount,
            "revealProjectedSampleCount" to latestRevealDiagnostics.projectedSampleCount,
            "revealOpenPercent" to latestRevealDiagnostics.openPercent,
            "revealMaximumObservationCount" to latestRevealDiagnostics.maximumObservationCount,
            "revealMaximumBaselineMeters" to latestRevealDiagnostics.maximumBaselineMeters,
            "revealMaximumViewAngleDegrees" to latestRevealDiagnostics.maximumViewAngleDegrees,
            "revealMaximumViewDirectionBins" to latestRevealDiagnostics.maximumViewDirectionBins,
            "processingTimeMs" to durationMs,
            "writerQueueDepth" to (arEvidenceWriter?.queueDepth() ?: 0),
            "droppedArSamples" to (arEvidenceWriter?.droppedSampleCount() ?: 0),
            "geometryQueueDroppedCount" to geometryQueue.droppedJobCount,
            "modelingDisplayGeometryUpdateCount" to displayGeometryUpdateCount,
            "modelingAppliedRotationDegrees" to appliedDisplayGeometry?.let { displayRotationDegrees(it.rotation) },
            "modelingViewportWidth" to appliedDisplayGeometry?.width,
            "modelingViewportHeight" to appliedDisplayGeometry?.height,
        )
        // The writer and the bridge event receive the same payload map.
        arEvidenceWriter?.append(arPayload)
        emitBridgeEvent {
            onArFrame(arPayload)
        }
    }

    /**
     * The result's grid replaces lastCurrentFrameGrid, so the next call compares against the grid
     * produced here.
     */
    private fun overlaySnapshot(currentFrame: LiveDepthMeshFrame): LiveDepthMeshSnapshot {
        val result = coverageCoachOverlaySnapshot(
            liveMeshGuideMode,
            currentFrame,
            lastCurrentFrameGrid,
            worldMesh.displayGuideSnapshot(true),
            worldMesh.displayGuideSnapshot(false),
        )
        lastCurrentFrameGrid = result.lastGrid
        return result.snapshot
    }

    /**
     * Returns true if any of the three counts is positive, and false only when fusion and the
     * world mesh are both empty.
     */
    private fun liveMeshEvidenceExistsLocked(): Boolean {
        return surfaceFusion.snapshot().observedCellCount > 0 || worldMesh.vertexCount() > 0 ||
            worldMesh.triangleCount() > 0
    }
}
