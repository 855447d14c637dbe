package kr.co.sydavo.oriscene.fieldcapture

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.SystemClock
import com.google.ar.core.Camera
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.LightEstimate
import com.google.ar.core.TrackingState
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import java.util.Locale

class OrisceneArCaptureView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext), GLSurfaceView.Renderer {
  private val performance = CapturePerformanceMonitor()
  private val worldMesh = WorldMeshAccumulator()
  private val poseGate = PoseDiscontinuityGate()
  private val runtimeCounters = CaptureArRuntimeCounters()
  private var lastMeshSnapshot = LiveDepthMeshSnapshot(0, 0, 0)
  /**
   * Volatile, because a write from one thread must be visible to the thread that builds the status
   * bundle.
   */
  @Volatile
  private lateinit var lastMeshAdaptive: LiveMeshAdaptiveResult
  private var arStatusSequence = 0L

  // Builds the live AR status payload reported to the app for the current frame.
  private fun liveArStatusBundle(
    frame: Frame,
    camera: Camera,
    snapshot: SurfaceFusionSnapshot,
  ): Map<String, Any?> {
    val qualityMetrics = qualityMetrics(snapshot)
    val perfSnapshot = performance.snapshot(SystemClock.elapsedRealtimeNanos())
    val trackingState = camera.trackingState == TrackingState.TRACKING
    refreshLightEstimate(frame)
    // Converts the 0..1 score to a percentage, for example 0.62 becomes 62.0.
    val percent = qualityMetrics.first * 100.0
    val kind = qualityMetrics.second
    val depthReady = lastGeometryDecision.source == GeometrySource.DEPTH
    val quality = lastDepthGeometryQuality
    // Measured with elapsedRealtime, the same millisecond clock the warm-up start is expected to
    // use.
    val warmingMs = SystemClock.elapsedRealtime() - geometryWarmupStartedElapsedMs
    // Order matters: disabled depth reports "unsupported" before anything else, and "limited" must
    // be tested before the plain "ready" case. "warming" applies only in the first 3000 ms of
    // warm-up, while tracking, with no usable depth, no point cloud and no geometry.
    val depthState = when {
      configuredDepthMode == Config.DepthMode.DISABLED -> "unsupported"
      depthReady && quality.geometryQuality == GeometryQualityClass.LIMITED -> "limited"
      depthReady -> "ready"
      trackingState && warmingMs < 3000L && !lastDepthUsable && lastPointCloudCount == 0 &&
        !lastGeometryDecision.geometryExists -> "warming"
      trackingState && lastGeometryDecision.source == GeometrySource.POINT_CLOUD -> "point-cloud"
      trackingState -> "remote-capture"
      else -> "unavailable"
    }
    // Guidance follows the depth state first. The surface quality class is consulted only when the
    // state is "ready", "warming" or "unsupported".
    val guidance = when {
      depthState == "remote-capture" -> "촬영 중입니다. 안전거리를 유지하고 좌우로 천천히 이동하여 여러 시점의 영상을 확보하세요"
      depthState == "point-cloud" -> "포인트 기반 관측 중입니다. 원본 영상과 포즈를 계속 확보하세요"
      depthState == "limited" -> "깊이 추정 중 · 천천히 시점을 이동하세요"
      quality.geometryQuality == GeometryQualityClass.GOOD -> "관측 표면 양호"
      else -> "관측 표면을 천천히 다른 위치에서 다시 촬영하세요"
    }
    // Zero observed cells is "unobserved" whatever the score. Otherwise the 0..1 score is banded:
    // for example, 0.65 is "warning" and 0.72 is "good".
    val operationalEvidenceState = when {
      snapshot.observedCellCount == 0 -> "unobserved"
      qualityMetrics.first >= 0.7 -> "good"
      qualityMetrics.first >= 0.4 -> "warning"
      else -> "critical"
    }
    val productQuality = assessObservedSceneQuality(
      ObservedSceneQualityInput(
        snapshot.observedCellCount,
        snapshot.observedSurfaceQualityPercent,
        operationalEvidenceState,
        null,
        "dim-only",
        null,
        false,
        false,
        40,
        null,
      ),
    )
    // Only sessionResumed decides this value. The reported runtimeReason is always null.
    val runtimeState = when {
      !sessionResumed -> "paused"
      else -> "ready"
    }
    // This `when` is exhaustive over TrackingState. PAUSED is reported to the app as "lost".
    val trackingStateWire = when (camera.trackingState) {
      TrackingState.TRACKING -> "tracking"
      TrackingState.PAUSED -> "lost"
      TrackingState.STOPPED -> "unavailable"
    }
    // Counters are read back by key. A key missing from the map yields null in the payload.
    val counterSnapshot = runtimeCounters.toStopResultMap(0L)
    return mapOf(
      "schemaVersion" to "1.0",
      "sequence" to arStatusSequence.toString(),
      "emittedElapsedRealtimeNs" to SystemClock.elapsedRealtimeNanos().toString(),
      "runtimeState" to runtimeState,
      "runtimeReason" to null,
      "trackingState" to trackingStateWire,
      "trackingFailureReason" to camera.trackingFailureReason.name.lowercase(Locale.ROOT),
      "depthState" to depthState,
      "depthConfidence" to if (depthReady) "available" else "unavailable",
      "depthValidSampleCount" to if (lastDepthValidSampleCount > 0) {
        // Counted depth samples are reported when present. With depth ready but no count, the
        // observed cell count is reported instead. Otherwise the value is 0.
        lastDepthValidSampleCount
      } else if (depthReady) {
        snapshot.observedCellCount
      } else {
        0
      },
      "depthAgeMs" to null,
      "depthAvailable" to (lastDepthConfidenceAvailable || lastDepthUsable || depthReady),
      "depthUsable" to lastDepthUsable,
      "poseValid" to lastPoseValid,
      "worldFrameContinuity" to lastWorldFrameState.wireValue,
      "worldFrameEpoch" to poseGate.worldFrameEpoch(),
      "worldFrameJumpCount" to (poseGate.debugCounters()["worldFrameJumpCount"] as? Int ?: 0),
      "rotationJumpCount" to (poseGate.debugCounters()["rotationJumpCount"] as? Int ?: 0),
      "canonicalFusionAllowed" to worldMesh.canonicalFusionAllowed(),
      "meshWarmUpRemainingMs" to meshWarmUpRemainingMs(),
      "softOcclusionCulledEdges" to (meshRenderer?.lastSoftOcclusionCulledEdges() ?: 0),
      "gpuOcclusionActive" to (meshRenderer?.isGpuOcclusionActive() == true),
      "gpuOcclusionUploadOk" to (meshRenderer?.lastGpuOcclusionUploadOk() == true),
      "occlusionShaderReady" to (meshRenderer?.occlusionShaderReady() == true),
      "pointCloudCount" to lastPointCloudCount,
      "pointCloudPointCount" to lastPointCloudCount,
      "lightEstimatePixelIntensity" to lastLightEstimatePixelIntensity,
      "lightEstimateColorCorrection" to lastLightEstimateColorCorrection?.toList(),
      "evidenceState" to operationalEvidenceState,
      "evidenceLabelKorean" to kind,
      "evidenceGuidanceKorean" to guidance,
      "independentObservationCount" to snapshot.goodCellCount,
      "meanConfidence" to percent,
      "viewDirectionBinCount" to 0,
      "maximumViewAngleDegrees" to 0.0,
      "maximumCameraBaselineMeters" to 0.0,
      "spatialOverlapPercent" to snapshot.observedSurfaceQualityPercent,
      "observedSurfaceQualityPercent" to snapshot.observedSurfaceQualityPercent,
      "worldEvidenceQualityPercent" to snapshot.worldEvidenceQualityPercent,
      "coverageMeaning" to "tracked-surface-confidence",
      "coverageMode" to "dim-only",
      "coverageFallbackReason" to null,
      "recordingState" to toRecordingStateWire(CaptureRuntimeState.currentPhase),
      "finalizationReason" to null,
      "quickGeometryProvider" to geometryProvider.providerId,
      "quickGeometryVersion" to "1",
      "quickGeometryProvenance" to when (lastGeometryDecision.source) {
        GeometrySource.DEPTH -> "observed-depth"
        // A last-good decision counts as tracking-only, the same as the point cloud, not as
        // observed depth.
        GeometrySource.POINT_CLOUD, GeometrySource.LAST_GOOD -> "tracking-only"
        GeometrySource.DA3 -> "model-inferred"
        GeometrySource.NONE -> "unavailable"
      },
      "quickGeometryAvailable" to lastGeometryDecision.geometryExists,
      "sejongModelAvailable" to false,
      "sejongModelVersion" to null,
      "geometrySource" to lastGeometryDecision.source.wireValue,
      "geometryFreshness" to lastGeometryDecision.freshness.wireValue,
      "renderMode" to lastRenderMode,
      "triangleCount" to lastMeshSnapshot.triangleCount,
      "vertexCount" to lastMeshSnapshot.vertexCount,
      "observedCellCount" to snapshot.observedCellCount,
      "rangeClass" to quality.rangeClass.wireValue,
      "geometryQuality" to quality.geometryQuality.wireValue,
      "gridProfile" to lastMeshGridProfile.wireValue,
      "medianDepthMeters" to quality.medianDepthMeters,
      "depthAcquisitionMode" to (lastDepthAcquisitionMode?.wireValue ?: "NONE"),
      "cameraConfig" to selectedCameraConfigSummary,
      "cameraFps" to perfSnapshot.cameraFps,
      "analysisFps" to perfSnapshot.analysisFps,
      "meshFps" to perfSnapshot.meshFps,
      "meshUpdateMs" to perfSnapshot.meshUpdateMs,
      "memoryMb" to perfSnapshot.memoryMb,
      "performanceMode" to if (analysisIntervalMs >= 166L) "balanced" else "full",
      "meshHideReason" to (meshRenderer?.lastHideReason()),
      "meshHideReasonKorean" to (
        meshRenderer?.lastHideReasonKorean()
          ?: LiveMeshAdaptivePolicy.meshHideReasonKorean(meshRenderer?.lastHideReason())
        ),
      "meshOverlayVisible" to (meshRenderer?.lastDrawnVisible() == true),
      "meshPressure" to lastMeshAdaptive.pressureLevel.name,
      "meshAdaptiveDensity" to "ALWAYS_DENSE",
      "effectiveDensityMode" to "ALWAYS_DENSE",
      "effectiveTriangleStride" to 1,
      "meshThinFallback" to (
        lastMeshAdaptive.thinLinesPreferred ||
          meshRenderer?.lastHideReason()?.contains("FALLBACK_LINES") == true ||
          meshRenderer?.lastHideReason() == "THERMAL_THIN_LINES"
        ),
      "meshAdaptiveSparse" to lastMeshAdaptive.adaptiveSparseStatus,
      "meshMaxExpandedEdges" to lastMeshAdaptive.maxExpandedEdges,
      "observedSurfaceQuality" to productQuality.observedSurfaceQuality.wireValue,
      "sceneCompleteness" to productQuality.sceneCompleteness.wireValue,
      "operatorTargetDefined" to false,
      "operatorTargetVerified" to false,
      "unobservedIsFailure" to false,
      "measurementComplete" to false,
      "accuracyGuaranteed" to false,
      "worldFrameContinuity" to lastWorldFrameState.wireValue,
      "depthConfidenceAvailable" to lastDepthConfidenceAvailable,
      "depthConfidenceProvenance" to lastDepthConfidenceProvenance.name,
      "totalAnalyzedFrameCount" to counterSnapshot["totalAnalyzedFrameCount"],
      "trackingFrameCount" to counterSnapshot["trackingFrameCount"],
      "poseTrackingValidCount" to counterSnapshot["poseTrackingValidCount"],
      "usableDepthFrameCount" to counterSnapshot["usableDepthFrameCount"],
      "pointCloudUsableFrameCount" to counterSnapshot["pointCloudUsableFrameCount"],
      "geometryQueueDroppedCount" to counterSnapshot["geometryQueueDroppedCount"],
      "depthUsableRatio" to counterSnapshot["depthUsableRatio"],
      "poseTrackingValidRatio" to counterSnapshot["poseTrackingValidRatio"],
      "trackingFrameRatio" to counterSnapshot["trackingFrameRatio"],
      "errorSeverity" to "none",
      "errorCode" to null,
      "frameTimestampNs" to frame.timestamp.toString(),
    )
  }

  // Caches the frame's light estimate; cleared when the estimate is invalid or unavailable.
  private fun refreshLightEstimate(frame: Frame) {
    // Any exception while reading the estimate clears both cached values, so a stale estimate is
    // never reported as current.
    try {
      val estimate = frame.lightEstimate
      // A non-VALID estimate clears the cache, so the payload carries null rather than the
      // previous frame's values.
      if (estimate.state != LightEstimate.State.VALID) {
        lastLightEstimatePixelIntensity = null
        lastLightEstimateColorCorrection = null
        return
      }
      lastLightEstimatePixelIntensity = estimate.pixelIntensity
      // A new four-element array is filled from offset 0 on each call, so an array that was cached
      // earlier is replaced rather than overwritten.
      val correction = FloatArray(4)
      estimate.getColorCorrection(correction, 0)
      lastLightEstimateColorCorrection = correction
    } catch (e: Exception) {
      lastLightEstimatePixelIntensity = null
      lastLightEstimateColorCorrection = null
    }
  }

  /**
   * The emitted payload is copied into a new map before capture_elapsed_ms is added, so the
   * caller's map is left unchanged. The same millisecond value also serves as the evidence
   * timestamp string.
   */
  private val geometryProvider: QuickGeometryProvider =
    selectQuickGeometryProvider(
      modelPath = com.oriscene.fieldcapture.modelorchestration.catalog.AvailableModels.DepthAnythingV3Base.qnnFileName,
      emitEvent = { eventName, payload ->
        val withTs = HashMap<String, Any?>(payload)
        val ms = SystemClock.elapsedRealtime()
        withTs["capture_elapsed_ms"] = ms
        CaptureEvidence.append(eventName, withTs, ms.toString())
      },
    )
  /**
   * These lateinit fields are all read by liveArStatusBundle. Each must be assigned before the
   * first status bundle is built, or the read throws UninitializedPropertyAccessException.
   */
  private lateinit var lastGeometryDecision: GeometrySourceDecision
  private var lastDepthUsable = false
  private var lastDepthConfidenceAvailable = false
  private var lastDepthConfidenceProvenance = DepthConfidenceProvenance.OBSERVED
  private var lastPoseValid = false
  private var lastPointCloudCount = 0
  private var lastLightEstimatePixelIntensity: Float? = null
  private var lastLightEstimateColorCorrection: FloatArray? = null
  private lateinit var lastWorldFrameState: WorldFrameContinuity
  private var lastDepthValidSampleCount = 0
  @Volatile
  private lateinit var lastMeshGridProfile: MeshGridProfile
  private var lastDepthAcquisitionMode: DepthAcquisitionMode? = null
  private var lastDepthGeometryQuality = DepthGeometryQuality(
    rangeClass = DepthRangeClass.UNKNOWN,
    geometryQuality = GeometryQualityClass.UNKNOWN,
    medianDepthMeters = null,
    observedCellsForCounts = 0,
  )
  /**
   * At the 400 ms default the payload reports performanceMode "balanced". "full" requires an
   * interval under 166 ms.
   */
  private var analysisIntervalMs: Long = 400L
  private var selectedCameraConfigSummary: String? = null
  private lateinit var configuredDepthMode: Config.DepthMode
  /**
   * While this is still 0, warmingMs is the time since boot, so the 3000 ms "warming" window has
   * normally already passed.
   */
  private var geometryWarmupStartedElapsedMs: Long = 0L
  private var meshRenderer: LiveDepthMeshRenderer? = null
  private lateinit var lastRenderMode: String
  /**
   * Volatile, because the renderer callbacks run on the GL thread, while the resume state may be
   * written from another thread.
   */
  @Volatile
  private var sessionResumed = false
}
