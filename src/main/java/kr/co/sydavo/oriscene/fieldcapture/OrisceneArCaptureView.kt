package kr.co.sydavo.oriscene.fieldcapture

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import com.google.ar.core.Anchor
import com.google.ar.core.Config
import com.google.ar.core.Session
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.io.File
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class OrisceneArCaptureView(context: Context, appContext: AppContext) :
  ExpoView(context, appContext),
  GLSurfaceView.Renderer {

  private val onCameraReady by EventDispatcher<Map<String, Any>>()
  private val onMountError by EventDispatcher<Map<String, Any>>()
  private val onArFrame by EventDispatcher<Map<String, Any>>()
  private val onArStatus by EventDispatcher<Map<String, Any>>()
  private val onPhysicalChunkClosed by EventDispatcher<Map<String, Any>>()

  private val glView = GLSurfaceView(context)
  private val mainHandler = Handler(Looper.getMainLooper())
  private var geometryWorkerThread: HandlerThread? = null
  private var geometryWorkerHandler: Handler? = null
  private val geometryProvider: QuickGeometryProvider = ArCoreQuickGeometryProvider()
  private val surfaceFusion = SurfaceFusionEngine()
  private val poseGate = PoseDiscontinuityGate()
  /**
   * Declared before meshSession and lastMeshSnapshot, which read it during their own
   * initialization.
   */
  private val worldMesh: WorldMeshAccumulator = createObservedTriangleMeshStore { payloads ->
    onWorldMeshTilesEvicted(payloads)
  }
  /**
   * The epoch provider reads poseGate on every call, so it always sees the current world-frame
   * epoch rather than the one at construction.
   */
  private val meshSession = WorldMeshSessionController(
    context.filesDir,
    worldMesh,
    frameEpochProvider = { poseGate.worldFrameEpoch() },
    onRelocalized = { poseGate.noteSuccessfulRelocalization() }
  )
  /**
   * Builds one builder for every MeshGridProfile entry, so a lookup by any profile finds a
   * builder.
   */
  private val depthMeshBuilders = MeshGridProfile.entries.associateWith { profile ->
    LiveDepthMeshBuilder(profile.rows, profile.columns)
  }
  private val meshRejectionWindow = MeshRejectionCounterWindow()
  @Volatile
  private var lastMeshGridProfile = MeshGridProfile.NEAR
  private val performance = CapturePerformanceMonitor()
  private val runtimeCounters = CaptureArRuntimeCounters()
  private val geometryQueue = GeometryAnalysisQueue(2)
  private val geometryLock = Any()
  private val publishedGeometry = AtomicReference<PublishedGeometry?>(null)
  private val publishedWorldPoints = AtomicReference<List<GeometryPoint>>(emptyList())
  private val evidenceQualityPipeline = EvidenceQualityPipeline()
  /**
   * Depends on evidenceQualityPipeline being declared above it.
   */
  private val publishedQualityStyle = AtomicReference(evidenceQualityPipeline.currentStyle())
  private val nativeRevealConfiguration = NativeRevealConfiguration.fieldOperatorFeedback()
  /**
   * May be null, so every use has to handle a missing reveal session.
   */
  private val nativeRevealSession = NativeRevealSession.createOrNull(nativeRevealConfiguration)
  @Volatile
  private var latestRevealDiagnostics = RevealDiagnostics()
  private val fineRevealEvidence = FineRevealEvidence()
  private val publishedFineRevealSurface = AtomicReference(
    FineRevealSurfaceSnapshot.empty()
  )
  private val operatorRevealEvidence = OperatorRevealEvidence()
  private val operatorRevealMask = EligibleDisplayMask(4, 65_536, 20f, 16f, 18f)
  private var lastMeshSnapshot: LiveDepthMeshSnapshot = worldMesh.snapshot()
  private var lastRenderMode = "NONE"
  private var overlayPointCloudVertices = FloatArray(0)
  @Volatile
  private var liveMeshDisplayOptions = LiveMeshDisplayOptions().normalized()
  @Volatile
  private var liveMeshGuideMode = LiveMeshGuideMode.COMPLETED_ONLY
  @Volatile
  private var lastMeshAdaptive = LiveMeshAdaptivePolicy.evaluate(
    LiveMeshAdaptiveInput(LiveMeshDisplayOptions().normalized(), "nominal", null)
  )
  private var selectedCameraConfigSummary = "unset"
  private var configuredDepthMode: Config.DepthMode = Config.DepthMode.DISABLED
  private var viewportWidth = 1
  private var viewportHeight = 1
  private var analysisEnabled = true
  @Volatile
  private var analysisRateScale = 1.0
  private var analysisIntervalMs = 125L
  private var logicalMaxDurationSeconds = 1800L
  private var physicalChunkIndex = 0
  @Volatile
  private var previousChunkLastCameraTimestampNs = 0L
  @Volatile
  private var previousChunkStopElapsedRealtimeNs = 0L
  private var journalSessionId: String? = null
  private var journalSegmentIndex = 0
  /**
   * synchronizedList locks single calls only; iterating the list still requires holding its lock.
   */
  private val completedPhysicalChunks = Collections.synchronizedList(mutableListOf<Map<String, Any>>())
  private val chunkRecordingStartEvidence = ConcurrentHashMap<Int, ChunkRecordingStartEvidence>()
  private val rotateInspectPending = AtomicInteger(0)
  private val rotateInspectGate = Any()
  private var pendingStopTrigger = CaptureStopTrigger.USER
  private var lastWorldFrameState = WorldFrameContinuity.WORLD_FRAME_UNKNOWN
  /**
   * Starts with every input false, so the first decision reflects that nothing is available yet.
   */
  private var lastGeometryDecision = GeometrySourceSelector.decide(
    depthFormatAvailable = false,
    frameAvailable = false,
    intrinsicsAvailable = false,
    poseValid = false
  )
  private var lastDepthConfidenceProvenance = DepthConfidenceProvenance.NO_CONFIDENCE
  private var lastPointCloudDiagnosticSignature = ""
  private var lastDepthGeometryQuality = DepthGeometryQuality.unavailable()
  private val arPoseHistory = ArPoseHistory()
  private var meshWorldAnchorEpoch = -1
  private val meshAnchorPoseMatrix = FloatArray(16)
  /**
   * The trigger is set before stopRecording so the stop path sees AUTOMATIC rather than the
   * default USER.
   */
  private val automaticStop = Runnable {
    pendingStopTrigger = CaptureStopTrigger.AUTOMATIC
    stopRecording()
  }
  /**
   * Does nothing unless a recording is in progress, so a rotate that fires after the recording has
   * stopped is harmless.
   */
  private val chunkRotateRunnable = Runnable {
    if (recordPromise != null && recordingFile != null) {
      Log.i(TAG_CAPTURE, "ORISCENE_CAPTURE action=CHUNK_ROTATE_REQUEST chunkIndex=$physicalChunkIndex logicalSegmentIndex=$journalSegmentIndex")
      pendingStopTrigger = CaptureStopTrigger.CHUNK_ROTATE
      stopRecording()
    }
  }
  private var session: Session? = null
  @Volatile
  private var sessionResumed = false
  @Volatile
  private var destroyed = false
  @Volatile
  private var showArCorePoints = false
  @Volatile
  private var forceCloseRangePointOverlay = false
  private var appliedDisplayGeometry: ArDisplayGeometry? = null
  private var displayGeometryUpdateCount = 0
  private var backgroundRenderer: CameraBackgroundRenderer? = null
  private var meshRenderer: LiveDepthMeshRenderer? = null
  private var surfaceRenderer: SurfacePointRenderer? = null
  private var pointCloudOverlayRenderer: ArCorePointCloudOverlayGlRenderer? = null
  private var eligibleMaskOverlay: EligibleMaskOverlay? = null
  private var screenGridOverlay: ScreenGridOverlay? = null
  private var cameraReadySent = false
  private var meshGpuDirty = false
  private var lastUploadedTriangleCount = 0
  private var lastMeshGpuUploadNs = 0L
  private var lastMeshThrottleLogMs = 0L
  private var meshWarmUpStartedElapsedMs = 0L
  private var meshCanonicalFusionUnlocked = false
  private var meshWorldAnchor: Anchor? = null
  private var lastCurrentFrameGrid: LiveDepthMeshSnapshot? = null
  private var lastProcessedFrameTimestampNs = 0L
  @Volatile
  private var chunkFirstCameraTimestampNs = 0L
  @Volatile
  private var chunkLastCameraTimestampNs = 0L
  @Volatile
  private var chunkCameraFrameCount = 0L
  @Volatile
  private var chunkCameraTimestampRegressionCount = 0L
  @Volatile
  private var chunkRecordingStartElapsedRealtimeNs = 0L
  @Volatile
  private var chunkRecordingStartUptimeNs = 0L
  @Volatile
  private var chunkRecordingStartUtcMs = 0L
  @Volatile
  private var chunkRecordingStartAnchorUncertaintyNs = 0L
  @Volatile
  private var chunkRecordingRequestElapsedRealtimeNs = 0L
  @Volatile
  private var chunkRecordingStopElapsedRealtimeNs = 0L
  private var lastArStatusTimestampNs = 0L
  private var arStatusSequence = 0L
  private var arEvidenceWriter: ArEvidenceWriter? = null
  private var consecutiveFrameErrors = 0
  private var sessionRestartAttempts = 0
  private var nativeRevealFailureSignature: String? = null
  private var recordingFile: File? = null
  private var recordPromise: Promise? = null
  private var guidanceDisabled = false
  private var lastAnalysisMs = 0L
  private var lastDiagnosticsMs = 0L
  private var lastPoseValid = false
  private var geometryWarmupStartedElapsedMs = 0L
  private var lastDepthAcquisitionMode: DepthAcquisitionMode? = null
  private var lastDepthConfidenceAvailable = false
  private var lastDepthTimestampNs = 0L
  private var lastDepthUsable = false
  private var lastDepthValidSampleCount = 0
  private var lastIntegratedRawDepthTimestampNs = 0L
  private var lastDrawFrameMs: Double? = null
  private var lastDrawFrameStartedNs = 0L
  private var lastEligibleMaskFrame: EligibleDisplayMaskFrame? = null
  private var lastEligibleMaskLogSignature: String? = null
  private var lastEligibleMaskNs = 0L
  private var lastLightEstimateColorCorrection: FloatArray? = null
  private var lastLightEstimatePixelIntensity: Float? = null
  private var lastPointCloudCount = 0
  private var lastPointCloudDiagnosticElapsedMs = 0L
  private var lastPointOverlayRefreshElapsedMs = 0L
  private var lastRevealMotionLogElapsedMs = 0L
  private var revealMotionOriginQuaternion: FloatArray? = null
  private var revealMotionOriginTranslation: FloatArray? = null
  @Volatile
  private var latestOcclusionCpuMapping: DepthCpuImageMapping? = null
  @Volatile
  private var latestOcclusionDepthMm: IntArray? = null
  @Volatile
  private var latestOcclusionDepthWidth = 0
  @Volatile
  private var latestOcclusionDepthHeight = 0
  @Volatile
  private var latestOcclusionIntrinsics: DepthCameraIntrinsics? = null

  companion object {
    /**
     * 400 ms expressed in nanoseconds.
     */
    private const val AR_STATUS_INTERVAL_NS = 400_000_000L
    private const val DEPTH_WARMUP_WINDOW_MS = 3000L
    private const val FRAME_ERROR_RECOVERY_THRESHOLD = 45
    private const val MAX_SESSION_RESTART_ATTEMPTS = 2
    private const val POINT_OVERLAY_REFRESH_INTERVAL_MS = 100L
    private const val MAX_SIDECAR_WORLD_POINTS = 256
    private const val MAX_POINT_CLOUD_POINTS = 192
    private const val MAX_DISPLAY_WORLD_POINTS = 768
    private const val DISPLAY_POINT_VOXEL_M = 0.015f
    private const val MAX_EVENT_POINTS = 256
    private const val MAX_DEPTH_POINTS = 512
    private const val TAG_AR = "ORISCENE_AR"
    private const val TAG_DEPTH = "ORISCENE_DEPTH"
    private const val TAG_GEOMETRY = "ORISCENE_GEOMETRY"
    private const val TAG_CAPTURE = "ORISCENE_CAPTURE"
    private const val TAG_MESH = "ORISCENE_MESH"
    /**
     * The set is backed by a WeakHashMap, so a view that is garbage collected drops out without
     * being removed explicitly.
     */
    private val activeViews = Collections.synchronizedSet(
      Collections.newSetFromMap<OrisceneArCaptureView>(WeakHashMap())
    )

  }

  private fun startGeometryWorker() {
    // Guards against starting a second worker thread while one already exists.
    if (geometryWorkerHandler != null) return
    // The thread must be started before its looper is read; HandlerThread.getLooper blocks until
    // the looper is ready.
    val thread = HandlerThread("oriscene-geometry").also { it.start() }
    geometryWorkerThread = thread
    geometryWorkerHandler = Handler(thread.looper) {
      // Drain every queued job on each wake-up.
      while (true) {
        val job = geometryQueue.poll() ?: break
        processGeometryJob(job)
      }
      // Returning true marks the message as handled, so Handler.handleMessage is not called as
      // well.
      true
    }
  }

  /**
   * Clearing the queue first means a drain loop that is already running finds nothing more to poll
   * and returns early.
   */
  private fun stopGeometryWorker() {
    geometryQueue.clear()
    geometryWorkerHandler?.removeCallbacksAndMessages(null)
    // quitSafely lets the message being handled finish, and removeCallbacksAndMessages has already
    // dropped any pending messages.
    geometryWorkerThread?.quitSafely()
    // Nulling both fields lets startGeometryWorker create a fresh thread after a stop.
    geometryWorkerHandler = null
    geometryWorkerThread = null
  }

  fun setAnalysisEnabled(enabled: Boolean) {
    analysisEnabled = enabled
  }

  fun setAnalysisRateScale(scale: Double) {
    analysisRateScale = scale
    analysisIntervalMs = analysisIntervalMsForScale(scale)
  }

  /**
   * Kotlin runs property initializers and init blocks in source order, so this block must stay
   * below every property it touches, such as glView and geometryQueue.
   */
  init {
    // GLSurfaceView requires the client version to be set before setRenderer; calling it
    // afterwards throws.
    glView.setEGLContextClientVersion(2)
    // Asks GLSurfaceView to keep the EGL context across pause so GL resources survive. It is only
    // a request, and some devices still lose the context.
    glView.preserveEGLContextOnPause = true
    // renderMode can only be set after setRenderer, because the render thread does not exist until
    // then.
    glView.setRenderer(this)
    // Continuous mode calls onDrawFrame on every refresh rather than only when requestRender is
    // called.
    glView.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
    addView(glView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    startGeometryWorker()
    register(this)
  }

}
