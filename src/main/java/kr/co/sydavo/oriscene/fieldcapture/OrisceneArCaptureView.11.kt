package kr.co.sydavo.oriscene.fieldcapture

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.util.Log
import com.google.ar.core.Anchor
import com.google.ar.core.Camera
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

class OrisceneArCaptureView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext),
  GLSurfaceView.Renderer {
  private var session: Session? = null

  @Volatile
  private var sessionResumed = false

  @Volatile
  private var destroyed = false

  @Volatile
  private var forceCloseRangePointOverlay = false

  private var lastPointCloudCount: Int = 0

  private lateinit var worldMesh: WorldMeshAccumulator

  private lateinit var poseGate: PoseDiscontinuityGate
  private lateinit var meshSession: WorldMeshSessionController
  private lateinit var depthMeshBuilders: Map<MeshGridProfile, LiveDepthMeshBuilder>
  private lateinit var meshRejectionWindow: MeshRejectionCounterWindow

  /** Scale applied to analysis rates; also feeds the adaptive mesh grid selection. */
  @Volatile
  private var analysisRateScale: Double = 0.0

  /** Grid profile last chosen by the adaptive mesh grid. */
  @Volatile
  private lateinit var lastMeshGridProfile: MeshGridProfile

  private lateinit var performance: CapturePerformanceMonitor
  private lateinit var evidenceQualityPipeline: EvidenceQualityPipeline

  private var meshWarmUpStartedElapsedMs: Long = 0L

  private var meshCanonicalFusionUnlocked: Boolean = false
  /** Most recently composed mesh snapshot. */
  private lateinit var lastMeshSnapshot: LiveDepthMeshSnapshot
  /** Most recently composed render mode. */
  private lateinit var lastRenderMode: String
  private lateinit var lastWorldFrameState: WorldFrameContinuity
  /** Depth geometry gate from the last depth mesh build. */
  private lateinit var lastDepthGeometryQuality: DepthGeometryQuality
  /** History of tracked camera poses with their image intrinsics. */
  private lateinit var arPoseHistory: ArPoseHistory

  private var meshWorldAnchor: Anchor? = null
  private var meshWorldAnchorEpoch: Int = 0
  private val meshAnchorPoseMatrix = FloatArray(16)

  private fun updateWorldMeshFromSnapshot(
    depth: DepthFrameSnapshot?,
    decision: GeometrySourceDecision,
    acceptedPoints: List<GeometryPoint>,
    prebuiltDepthMesh: LiveDepthMeshFrame?,
    worldFrameEpoch: Int,
  ) {
    try {
      // The epoch is activated before anything is added, so new geometry goes to the current
      // world-frame epoch.
      worldMesh.activateEpoch(worldFrameEpoch)
      worldMesh.setTriangleLodStride(1)
      updateMeshWarmUpGate()
      // A missing depth snapshot does not block canonical fusion. Only a present snapshot that is
      // not eligible blocks it.
      val safeFrame = depth == null || depth.canonicalFusionEligible
      val canonicalFusionAllowed = safeFrame && meshCanonicalFusionUnlocked
      when (decision.source) {
        GeometrySource.DEPTH -> {
          // A prebuilt mesh is used first. Otherwise one is built here, which also updates the
          // grid profile and depth quality state.
          val frame =
            prebuiltDepthMesh
              ?: depth?.let { buildLiveDepthMeshFromSnapshot(it) }
          if (frame != null && frame.acceptedTriangleCount > 0) {
            worldMesh.add(frame, canonicalFusionAllowed)
            lastMeshSnapshot = overlaySnapshot(frame)
            lastRenderMode = renderModeForSnapshot(lastMeshSnapshot, preferLastGood = false)
          } else if (acceptedPoints.isNotEmpty()) {
            val arr = pointsToFloatArray(acceptedPoints)
            worldMesh.addObservedPoints(arr, canonicalFusionAllowed)
            lastMeshSnapshot = overlaySnapshot(null)
            lastRenderMode =
              if (lastMeshSnapshot.triangleCount <= 0) {
                "SPARSE_POINTS"
              } else {
                "TRIANGLE_WIREFRAME"
              }
          } else {
            lastMeshSnapshot = overlaySnapshot(null)
            lastRenderMode =
              renderModeForSnapshot(
                lastMeshSnapshot,
                preferLastGood = true,
              )
          }
        }
        GeometrySource.POINT_CLOUD -> {
          if (acceptedPoints.isNotEmpty()) {
            val arr = pointsToFloatArray(acceptedPoints)
            worldMesh.addObservedPoints(arr, canonicalFusionAllowed)
            lastMeshSnapshot = overlaySnapshot(null)
            lastRenderMode =
              if (lastMeshSnapshot.triangleCount <= 0) {
                "SPARSE_POINTS"
              } else {
                "TRIANGLE_WIREFRAME"
              }
          } else {
            lastMeshSnapshot = overlaySnapshot(null)
            lastRenderMode =
              renderModeForSnapshot(
                lastMeshSnapshot,
                preferLastGood = true,
              )
          }
        }
        GeometrySource.LAST_GOOD -> {
          lastMeshSnapshot = overlaySnapshot(null)
          lastRenderMode =
            renderModeForSnapshot(
              lastMeshSnapshot,
              preferLastGood = true,
            )
        }
        GeometrySource.DA3 -> {
          lastMeshSnapshot = overlaySnapshot(null)
          lastRenderMode =
            renderModeForSnapshot(
              lastMeshSnapshot,
              preferLastGood = true,
            )
        }
        GeometrySource.NONE -> {
          lastMeshSnapshot = overlaySnapshot(null)
          lastRenderMode =
            if (lastMeshSnapshot.triangleCount > 0) {
              "LAST_GOOD_MESH"
            } else {
              "NONE"
            }
        }
      }
    } catch (error: Exception) {
      Log.e("ORISCENE_MESH", "ORISCENE_MESH action=MESH_UPDATE_FAILED note=video_unaffected", error)
      lastMeshSnapshot = overlaySnapshot(null)
      lastRenderMode =
        renderModeForSnapshot(
          lastMeshSnapshot,
          preferLastGood = true,
        )
    }
    val closeRangeClass = lastDepthGeometryQuality.rangeClass == DepthRangeClass.NEAR
    val closeRangeDepth =
      closeRangeClass ||
        (lastDepthGeometryQuality.medianDepthMeters ?: Float.MAX_VALUE) <=
        DepthSampleGate.closeRangeMeters()
    // The point overlay is forced only when close range meets an empty triangle mesh. Points must
    // exist in this frame or in the last point cloud.
    forceCloseRangePointOverlay =
      closeRangeDepth &&
        lastMeshSnapshot.triangleCount == 0 &&
        (acceptedPoints.isNotEmpty() || lastPointCloudCount > 0)
    if (forceCloseRangePointOverlay && lastMeshSnapshot.triangleCount == 0) {
      Log.i(
        "ORISCENE_MESH",
        "ORISCENE_MESH action=CLOSE_RANGE_POINTS " +
          "source=${decision.source.wireValue} " +
          "triangleCount=0 pointCount=${acceptedPoints.size} " +
          "note=sparse_or_low_confidence_observed_points_overlay_on_preview_only",
      )
    }
  }

  /** Canonical fusion unlocks once fusion has been allowed for 1500 ms without interruption. */
  private fun updateMeshWarmUpGate() {
    val now = SystemClock.elapsedRealtime()
    if (!poseGate.allowsFusion()) {
      meshWarmUpStartedElapsedMs = 0L
      meshCanonicalFusionUnlocked = false
      worldMesh.setCanonicalFusionAllowed(false)
      return
    }
    // 0 means the warm-up has not started. Any frame where the pose gate blocks fusion resets it,
    // so the 1500 ms must pass without a single interruption.
    if (meshWarmUpStartedElapsedMs == 0L) {
      meshWarmUpStartedElapsedMs = now
    }
    if (!meshCanonicalFusionUnlocked) {
      val elapsed = now - meshWarmUpStartedElapsedMs
      if (elapsed >= 1500L) {
        meshCanonicalFusionUnlocked = true
        Log.i("ORISCENE_MESH", "ORISCENE_MESH action=WARMUP_UNLOCK canonicalFusion=1")
      }
    }
    // This runs on every call, even after unlock, so the mesh stays in step with the local flag.
    worldMesh.setCanonicalFusionAllowed(meshCanonicalFusionUnlocked)
  }

  /**
   * Remaining warm-up time for display. For example, a warm-up started 1000 ms ago returns 500. It
   * never goes below 0.
   */
  private fun meshWarmUpRemainingMs(): Long {
    if (meshCanonicalFusionUnlocked) {
      return 0L
    }
    if (!poseGate.allowsFusion()) {
      return 1500L
    }
    if (meshWarmUpStartedElapsedMs == 0L) {
      return 1500L
    }
    val elapsed = SystemClock.elapsedRealtime() - meshWarmUpStartedElapsedMs
    return (1500L - elapsed).coerceAtLeast(0L)
  }

  private fun updateEvidenceQualityFromJob(
    job: GeometryAnalysisJob,
    acceptedPoints: List<GeometryPoint>,
    depthMeshFrame: LiveDepthMeshFrame?,
  ): WireframeLineStyle {
    // This describes session readiness, not camera tracking, and is passed on as sessionReady.
    val trackingOk = sessionResumed && session != null && !destroyed
    val cameraWorld = job.cameraWorldPosition()
    if (!job.tracking) {
      return evidenceQualityPipeline.advance(trackingOk, false, false)
    }
    return when {
      depthMeshFrame != null && depthMeshFrame.acceptedTriangleCount > 0 -> {
        // Confidence is subsampled on the grid profile chosen last, which is expected to match the
        // grid depthMeshFrame was built on.
        val grid = lastMeshGridProfile
        val conf =
          job.depth
            ?.takeIf { it.confidenceAvailable }
            ?.subsampledConfidence(grid.rows, grid.columns)
        evidenceQualityPipeline.updateFromDepthMesh(
          timestampNs = job.frameTimestampNs,
          frame = depthMeshFrame,
          gridRows = grid.rows,
          gridCols = grid.columns,
          depthConfidence = conf,
          cameraWorldPosition = cameraWorld,
          trackingOk = true,
          canonicalFusionAllowed = job.poseValid,
          sessionReady = trackingOk,
        )
      }
      acceptedPoints.isNotEmpty() -> {
        val flat = pointsToFloatArray(acceptedPoints)
        evidenceQualityPipeline.updateFromObservedPoints(
          timestampNs = job.frameTimestampNs,
          points = flat,
          cameraWorldPosition = cameraWorld,
          trackingOk = true,
          canonicalFusionAllowed = job.poseValid,
          sessionReady = trackingOk,
        )
      }
      else -> evidenceQualityPipeline.advance(trackingOk, true, job.poseValid)
    }
  }

  private fun renderModeForSnapshot(
    snapshot: LiveDepthMeshSnapshot,
    preferLastGood: Boolean,
  ): String =
    liveMeshRenderModeForSnapshot(
      snapshot = snapshot,
      preferLastGood = preferLastGood,
    )

  /**
   * Packs each point as x, y, z, confidence, four floats each. For example, 3 points give 12
   * floats.
   */
  private fun pointsToFloatArray(points: List<GeometryPoint>): FloatArray {
    val arr = FloatArray(points.size * 4)
    points.forEachIndexed { index, point ->
      val base = index * 4
      arr[base] = point.x
      arr[base + 1] = point.y
      arr[base + 2] = point.z
      arr[base + 3] = point.confidence
    }
    return arr
  }

  private fun buildLiveDepthMeshFromSnapshot(depth: DepthFrameSnapshot): LiveDepthMeshFrame? =
    try {
      val rangeClass =
        DepthRangePolicy.DEFAULT.rangeClass(estimateMedianDepthMeters(depth))
      val profile = AdaptiveMeshGrid.select(
        AdaptiveMeshGridInput(
          rangeClass = rangeClass,
          analysisRateScale = analysisRateScale,
          thermalStateLabel = currentThermalStateLabel(),
          depthWidth = depth.width,
          depthHeight = depth.height,
          p95FrameMs = performance.snapshot(SystemClock.elapsedRealtimeNanos()).meshUpdateMs,
        ),
      )
      // Stored before building so that evidence quality subsamples confidence on the same grid.
      lastMeshGridProfile = profile
      // getValue throws for a profile with no builder. The catch below turns that into a null
      // result.
      val builder = depthMeshBuilders.getValue(profile)
      val conf =
        depth.takeIf { it.confidenceAvailable }?.subsampledConfidence(
          profile.rows,
          profile.columns,
        )
      val depthGrid = depth.subsampledDepthMillimeters(profile.rows, profile.columns)
      val frame =
        builder.build(
          depthMillimeters = depthGrid,
          sampleWidth = depth.width,
          sampleHeight = depth.height,
          intrinsics = depth.intrinsics,
          cameraPoseLocalToWorld = depth.poseMatrix,
          confidence = conf,
          cpuImageMapping = depth.cpuImageMapping,
        )
      meshRejectionWindow.record(
        rejection = frame.rejection,
        gridClass = profile.wireValue,
        fallbackMode =
          if (frame.acceptedTriangleCount > 0) {
            "TRIANGLE_WIREFRAME"
          } else {
            "SPARSE_POINTS"
          },
      )
      val validSamples = depthGrid.count { DepthRangePolicy.DEFAULT.isDepthSamplePhysicallyValid(it) }
      // This is updated only when the build succeeds. After a failure the previous quality state
      // remains.
      lastDepthGeometryQuality =
        classifyDepthSnapshotQuality(
          depth = depth,
          trackingValid = true,
          acceptedTriangleCount = frame.acceptedTriangleCount,
          rejectedTriangleCount = frame.rejectedTriangleCount,
          sampledVertexCount = depthGrid.size,
          sampledValidVertices = validSamples,
        )
      frame
    } catch (error: Exception) {
      Log.w("ORISCENE_MESH", "ORISCENE_MESH action=DEPTH_MESH_BUILD_FAILED", error)
      null
    }

  private fun pushArPoseHistory(arFrame: Frame, camera: Camera) {
    val timestampNs = arFrame.timestamp
    // Only frames with a positive timestamp and a tracking camera enter the pose history.
    if (timestampNs <= 0L) return
    if (camera.trackingState != TrackingState.TRACKING) return
    val pose = FloatArray(16)
    // The matrix is column-major, as ARCore's Pose.toMatrix writes it.
    camera.pose.toMatrix(pose, 0)
    val intrinsics = camera.imageIntrinsics
    val fl = intrinsics.focalLength
    val pp = intrinsics.principalPoint
    val dims = intrinsics.imageDimensions
    arPoseHistory.push(
      timestampNs = timestampNs,
      cameraToWorld = pose,
      videoIntrinsics =
        DepthCameraIntrinsics(
          fx = fl[0],
          fy = fl[1],
          cx = pp[0],
          cy = pp[1],
          width = dims[0],
          height = dims[1],
        ),
      null,
    )
  }

  private fun evaluateWorldFrameContinuityFromAnchor() {
    // meshAnchorPoseMatrix is meaningful only after an anchor has been set on the mesh.
    if (!worldMesh.hasAnchor()) return
    lastWorldFrameState = poseGate.evaluateReferenceMatrix(meshAnchorPoseMatrix)
  }

  private fun updateMeshSessionCameraLocal(camera: Camera) {
    val pose = camera.pose
    val anchorLocal =
      worldMesh.worldPointToLocal(
        pose.tx(),
        pose.ty(),
        pose.tz(),
      )
    if (anchorLocal != null) {
      meshSession.updateCameraPose(anchorLocal[0], anchorLocal[1], anchorLocal[2])
    } else {
      // Without an anchor-local transform, raw world coordinates are used instead.
      meshSession.updateCameraPose(pose.tx(), pose.ty(), pose.tz())
    }
  }

  private fun syncMeshWorldAnchor(
    frame: Frame,
    camera: Camera,
  ) {
    val epoch = poseGate.worldFrameEpoch()
    if (camera.trackingState != TrackingState.TRACKING) return
    try {
      // The anchor is recreated whenever the pose gate's world-frame epoch changes. The old one is
      // detached first so it is not left behind.
      if (meshWorldAnchor == null || meshWorldAnchorEpoch != epoch) {
        meshWorldAnchor?.detach()
        meshWorldAnchor = session?.createAnchor(camera.pose)
        meshWorldAnchorEpoch = epoch
      }
      // If there is no session, createAnchor is never called and the anchor stays null, so the
      // sync stops here.
      val anchor = meshWorldAnchor ?: return
      // The pose is copied only while the anchor is tracking, so meshAnchorPoseMatrix keeps its
      // last tracked value.
      if (anchor.trackingState != TrackingState.TRACKING) return
      anchor.pose.toMatrix(meshAnchorPoseMatrix, 0)
      worldMesh.activateEpoch(epoch)
      worldMesh.setAnchorLocalToWorld(meshAnchorPoseMatrix)
    } catch (error: Exception) {
      Log.w(
        "ORISCENE_MESH",
        "ORISCENE_MESH action=MESH_ANCHOR_SYNC_FAILED note=video_unaffected",
        error,
      )
    }
  }

  private fun estimateMedianDepthMeters(depth: DepthFrameSnapshot): Float? {
    val samples = ArrayList<Float>(minOf(depth.validSamples, 2048))
    // Sample about 2048 depth values whatever the resolution. For example, 256×192 = 49152 pixels
    // gives a stride of 24, so roughly 2048 samples. Images under 2048 pixels use stride 1 and
    // read every pixel.
    val stride = maxOf(1, (depth.width * depth.height) / 2048)
    var index = 0
    while (index < depth.depthMm.size) {
      val mm = depth.depthMm[index]
      if (DepthRangePolicy.DEFAULT.isDepthSamplePhysicallyValid(mm)) {
        samples.add(mm / 1000f)
      }
      index += stride
    }
    // Returns null when no sample is physically valid, and callers must handle that.
    if (samples.isEmpty()) return null
    samples.sort()
    // For an even count this takes the upper of the two middle values: with 4 samples it returns
    // index 2. Millimetres were already converted to metres when the samples were added.
    return samples[samples.size / 2]
  }

}
