package kr.co.sydavo.oriscene.fieldcapture

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.util.Log
import com.google.ar.core.Camera
import com.google.ar.core.CameraConfig
import com.google.ar.core.CameraConfigFilter
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import java.util.EnumSet
import java.util.concurrent.atomic.AtomicReference

class OrisceneArCaptureView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext), GLSurfaceView.Renderer {

  private var backgroundRenderer: CameraBackgroundRenderer? = null
  private var meshRenderer: LiveDepthMeshRenderer? = null
  private var pointCloudOverlayRenderer: ArCorePointCloudOverlayGlRenderer? = null
  private var session: Session? = null

  private var cameraReadySent = false
  private var lastProcessedFrameTimestampNs = 0L
  private var consecutiveFrameErrors = 0
  private var sessionRestartAttempts = 0
  private var guidanceDisabled = false
  @Volatile
  private var sessionResumed = false

  private var lastMeshSnapshot: LiveDepthMeshSnapshot? = null
  private var lastCurrentFrameGrid: LiveDepthMeshSnapshot? = null
  private var lastRenderMode: String? = null
  private var lastPointCloudCount: Int = 0
  private var meshGpuDirty: Boolean = false
  private var overlayPointCloudVertices: FloatArray? = null
  private var lastPointOverlayRefreshElapsedMs: Long = 0L
  private var selectedCameraConfigSummary: String? = null
  private var configuredDepthMode: Config.DepthMode? = null
  private var analysisEnabled: Boolean = false
  private var appliedDisplayGeometry: ArDisplayGeometry? = null
  private var geometryWarmupStartedElapsedMs: Long = 0L
  private var lastDepthAcquisitionMode: DepthAcquisitionMode? = null
  private var lastGeometryDecision: GeometrySourceDecision =
    GeometrySourceSelector.decide(
      arCoreMeshReady = false,
      depthMeshReady = false,
      fallbackPointCloudReady = false,
      orientationReady = false,
    )
  private var lastDepthGeometryQuality: DepthGeometryQuality? = null
private val performance = CapturePerformanceMonitor()
private val geometryLock = Any()
private val worldMesh = WorldMeshAccumulator(onTilesEvicted = ::onWorldMeshTilesEvicted)
private val meshSession = WorldMeshSessionController(context, worldMesh)
private val surfaceFusion = SurfaceFusionEngine()
private val publishedWorldPoints = AtomicReference<List<GeometryPoint>>(emptyList())
private val evidenceQualityPipeline = EvidenceQualityPipeline()
private val publishedQualityStyle = AtomicReference(WireframeLineStyle.default())
private val publishedFineRevealSurface = AtomicReference(FineRevealSurfaceSnapshot.empty())
private val operatorRevealEvidence = OperatorRevealEvidence()
// Null when the native reveal session cannot be created.
private val nativeRevealSession: NativeRevealSession? = runCatching { NativeRevealSession() }.getOrNull()
private val fineRevealEvidence = FineRevealEvidence()
@Volatile
private var latestRevealDiagnostics: RevealDiagnostics? = null
  private var nativeRevealFailureSignature: String? = null
  private var lastEligibleMaskFrame: EligibleDisplayMaskFrame? = null
  private var lastEligibleMaskLogSignature: String? = null
  private var lastRevealMotionLogElapsedMs: Long = 0L
  private var revealMotionOriginTranslation: FloatArray? = null
  private var revealMotionOriginQuaternion: FloatArray? = null

private fun qualityMetrics(
  snapshot: SurfaceFusionSnapshot,
): Pair<Double, String> {
  // With no cells, coverage is 0.0 instead of the NaN that average() gives on an empty list.
  if (snapshot.cells.isEmpty()) {
    return 0.0 to "관측 대기"
  }

  // Coverage is the mean cell confidence clamped to [0, 1]. For example, confidences 0.9, 0.5 and
  // 0.6 average to 0.667, which falls in the 0.4–0.7 band and returns the middle label.
  val lineCoverage = snapshot.cells.map { it.confidence.toDouble() }.average().coerceIn(0.0, 1.0)
  val label =
    when {
      lineCoverage >= 0.7 -> "관측 양호"
      lineCoverage >= 0.4 -> "추가 관측 권장"
      else -> "추가 관측 필요"
    }

  return lineCoverage to label
}

// After 45 consecutive frame errors the session is restarted, at most twice, before guidance is turned off.
private fun handleTransientFrameError(error: Exception) {
  consecutiveFrameErrors += 1
  Log.e(
    "ORISCENE_AR",
    "ORISCENE_AR class=FRAME_TRANSIENT consecutive=$consecutiveFrameErrors code=${error.javaClass.simpleName} geometryExists=${lastGeometryDecision.geometryExists}",
    error,
  )
  if (consecutiveFrameErrors < 45) {
    return
  }
  // The counter restarts at zero so each session restart gets a fresh run of 45 errors. After two
  // restarts, the next run of 45 turns guidance off. The guidanceDisabled check keeps that log and
  // state change to a single time.
  consecutiveFrameErrors = 0
  if (sessionRestartAttempts < 2) {
    sessionRestartAttempts += 1
    Log.w("ORISCENE_AR", "ORISCENE_AR class=SESSION_RECOVERABLE attempt=$sessionRestartAttempts/2")
    restartSessionOnGlThread()
    return
  }
  if (!guidanceDisabled) {
    guidanceDisabled = true
    analysisEnabled = false
    Log.e(
      "ORISCENE_AR",
      "ORISCENE_AR class=GUIDANCE_DISABLED reason=RECOVERY_EXHAUSTED recordingActive=${CaptureRuntimeState.recordingActive}",
    )
  }
}

private fun restartSessionOnGlThread() {
  try {
    pauseSessionOnGlThread()
    resumeSessionOnGlThread()
  } catch (error: Exception) {
    Log.e("ORISCENE_AR", "ORISCENE_AR class=SESSION_RECOVERABLE restartFailed", error)
  }
}

private fun initializeSessionOnGlThread() {
    if (session != null) {
      return
    }

    try {
      val localSession = Session(context.applicationContext)
      selectedCameraConfigSummary = selectPreferredCameraConfig(localSession)
      val config = localSession.config
      config.focusMode = Config.FocusMode.AUTO
      config.updateMode = arSessionUpdateMode()
      config.planeFindingMode = Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL
      val preferredDepthMode =
        when {
          // Raw depth is preferred over automatic depth. Depth stays DISABLED when neither is
          // supported.
          localSession.isDepthModeSupported(Config.DepthMode.RAW_DEPTH_ONLY) -> Config.DepthMode.RAW_DEPTH_ONLY
          localSession.isDepthModeSupported(Config.DepthMode.AUTOMATIC) -> Config.DepthMode.AUTOMATIC
          else -> Config.DepthMode.DISABLED
        }
      config.depthMode = preferredDepthMode
      configuredDepthMode = config.depthMode
      localSession.configure(config)
      // The camera texture is bound only if the background renderer already exists at this point.
      backgroundRenderer?.textureId?.let(localSession::setCameraTextureName)

      // The session is stored before resuming because resumeSessionOnGlThread reads the field and
      // returns early when it is null.
      session = localSession
      updateDisplayGeometry()
      resumeSessionOnGlThread()
      val configuredDepthMode = config.depthMode
      val configuredCameraConfig = selectedCameraConfigSummary
      Log.i(
        "ORISCENE_AR",
        "ORISCENE_AR action=SESSION_INIT depthMode=$configuredDepthMode cameraConfig=$configuredCameraConfig",
      )
    } catch (error: Exception) {
      Log.e("ORISCENE_AR", "ORISCENE_AR action=SESSION_INIT_FAILED", error)
      // The error event is sent without requiring a live session.
      emitBridgeEvent(requireLiveSession = false) {
        onMountError(
          mapOf(
            "message" to (error.message ?: "ARCore session initialization failed"),
            "errorCode" to error.javaClass.simpleName,
            "severity" to "CAMERA_FATAL",
          ),
        )
      }
    }
  }

  private fun selectPreferredCameraConfig(localSession: Session): String {
    return try {
      val filter =
        CameraConfigFilter(localSession).apply {
          // Configs at a 30 fps target are tried first. If none match, every supported config is
          // considered.
          targetFps = EnumSet.of(CameraConfig.TargetFps.TARGET_FPS_30)
        }
      val configs =
        localSession
          .getSupportedCameraConfigs(filter)
          .ifEmpty { localSession.getSupportedCameraConfigs(CameraConfigFilter(localSession)) }
      // Picks the largest image pixel count, then the largest texture pixel count, then the
      // highest upper fps. For example, 1920x1080 (2,073,600 px) beats 1280x720 (921,600 px)
      // whatever its texture size. The products are computed as Long.
      val selected =
        configs.maxWithOrNull(
          compareBy<CameraConfig>(
            { it.imageSize.width.toLong() * it.imageSize.height.toLong() },
            { it.textureSize.width.toLong() * it.textureSize.height.toLong() },
            { it.fpsRange.upper },
          ),
        )
      if (selected == null) {
        Log.w("ORISCENE_AR", "ORISCENE_AR action=CAMERA_CONFIG reason=NONE_AVAILABLE")
        "none-available"
      } else {
        // This is set before configure and resume run, while the session is still paused.
        localSession.cameraConfig = selected
        val summary =
          "fpsMin=${selected.fpsRange.lower} fpsMax=${selected.fpsRange.upper} " +
            "imageSize=${selected.imageSize.width}x${selected.imageSize.height} " +
            "textureSize=${selected.textureSize.width}x${selected.textureSize.height} " +
            "depthSensorUsage=${selected.depthSensorUsage}"
        Log.i("ORISCENE_AR", "ORISCENE_AR action=CAMERA_CONFIG $summary")
        summary
      }
    } catch (error: Exception) {
      Log.w("ORISCENE_AR", "ORISCENE_AR action=CAMERA_CONFIG reason=SELECT_FAILED", error)
      "select-failed:${error.javaClass.simpleName}"
    }
  }

  private fun resumeSessionOnGlThread() {
    val localSession = session ?: return
    // Resume is idempotent. Both initialization and restart call it, and it does nothing until a
    // pause has cleared the flag.
    if (sessionResumed) {
      return
    }

    try {
      localSession.resume()
      sessionResumed = true
      // Every successful resume restarts the geometry warmup clock and marks depth quality
      // unavailable, so readiness is judged again from this resume on.
      geometryWarmupStartedElapsedMs = SystemClock.elapsedRealtime()
      lastDepthGeometryQuality = DepthGeometryQuality.unavailable()
      lastDepthAcquisitionMode = null
      Log.i("ORISCENE_AR", "ORISCENE_AR action=SESSION_RESUME")
    } catch (error: Exception) {
      Log.e("ORISCENE_AR", "ORISCENE_AR action=SESSION_RESUME_FAILED", error)
      emitBridgeEvent(requireLiveSession = false) {
        onMountError(
          mapOf(
            "message" to (error.message ?: "ARCore resume failed"),
            "errorCode" to error.javaClass.simpleName,
            "severity" to "SESSION_RECOVERABLE",
          ),
        )
      }
    }
  }

  private fun pauseSessionOnGlThread() {
    try {
      session?.pause()
    } catch (error: Exception) {
      Log.w("ORISCENE_AR", "ARCore pause failed", error)
    } finally {
      // Cleared in finally so that a failed pause still lets the next resume call the session
      // again instead of being skipped by the sessionResumed guard.
      sessionResumed = false
    }
  }

  private fun closeSessionOnGlThread() {
    pauseSessionOnGlThread()
    session?.close()
    session = null
    // Cleared so that a later initialization reports camera readiness again.
    cameraReadySent = false
    appliedDisplayGeometry = null
    lastProcessedFrameTimestampNs = 0L
    performance.reset()
    // The mesh session is checkpointed before clearWorldGeometry resets the accumulated mesh.
    meshSession.checkpoint("VIEW_DESTROYED")
    clearWorldGeometry("VIEW_DESTROYED")
    overlayPointCloudVertices = FloatArray(0)
    lastPointOverlayRefreshElapsedMs = 0L
    pointCloudOverlayRenderer?.clear()
    pointCloudOverlayRenderer = null
    meshRenderer?.release()
    meshRenderer = null
  }

  private fun clearWorldGeometry(reason: String) {
    nativeRevealSession?.clear()
    fineRevealEvidence.clear()
    operatorRevealEvidence.clear()
    publishedFineRevealSurface.set(FineRevealSurfaceSnapshot.empty())
    revealMotionOriginTranslation = null
    revealMotionOriginQuaternion = null
    lastRevealMotionLogElapsedMs = 0L
    lastEligibleMaskFrame = null
    lastEligibleMaskLogSignature = null
    nativeRevealFailureSignature = null
    latestRevealDiagnostics = RevealDiagnostics()
    Log.i("ORISCENE_MESH", "ORISCENE_MESH action=CLEAR reason=$reason")
    // Fusion, mesh and decision state change together under geometryLock. The renderers below are
    // updated outside the lock.
    synchronized(geometryLock) {
      surfaceFusion.reset()
      worldMesh.reset()
      meshSession.clearReloadGate()
      lastCurrentFrameGrid = null
      // This holds a snapshot of the freshly reset mesh rather than null.
      lastMeshSnapshot = worldMesh.snapshot()
      lastRenderMode = "NONE"
      // The decision is reset to the same all-false state the field starts with.
      lastGeometryDecision = GeometrySourceSelector.decide(
        arCoreMeshReady = false,
        depthMeshReady = false,
        fallbackPointCloudReady = false,
        orientationReady = false,
      )
      publishedQualityStyle.set(evidenceQualityPipeline.reset())
    }
    meshRenderer?.clear()
    meshRenderer?.qualityStyle = publishedQualityStyle.get()
    overlayPointCloudVertices = FloatArray(0)
    lastPointOverlayRefreshElapsedMs = 0L
    pointCloudOverlayRenderer?.clear()
  }

  private fun onWorldMeshTilesEvicted(payloads: List<WorldMeshTilePayload>) {
    meshSession.persistEvicted(payloads)
  }

  private fun applyMeshReloadOnGlThread(reason: String) {
    // A null result means there is nothing to restore.
    val restored = meshSession.maybeReload(reason) ?: return
    synchronized(geometryLock) {
      lastMeshSnapshot = restored
      lastRenderMode = renderModeForSnapshot(restored, preferLastGood = true)
      // Marks the GPU mesh buffers as out of date with the restored snapshot.
      meshGpuDirty = true
    }
    meshRenderer?.update(lastMeshSnapshot)
  }

  private fun refreshPointCloudOverlayOnGlThread(frame: Frame, camera: Camera) {
    val tracking = camera.trackingState == TrackingState.TRACKING
    // Both sources are empty while not tracking, so the overlay is emptied when tracking is lost.
    val arCorePoints = if (tracking) acquirePointCloudPoints(frame) else emptyList()
    val depthOrFallbackPoints = if (tracking) publishedWorldPoints.get() else emptyList()
    // ARCore points take priority over the published depth or fallback points, with at most 768
    // points in total.
    val points =
      mergeObservedOverlayPoints(
        primary = arCorePoints,
        secondary = depthOrFallbackPoints,
        maxPoints = 768,
      )
    // The count covers only the ARCore points, not the merged set.
    lastPointCloudCount = arCorePoints.size
    overlayPointCloudVertices = buildArCorePointCloudOverlayVertices(points)
    pointCloudOverlayRenderer?.update(overlayPointCloudVertices)
  }
}
