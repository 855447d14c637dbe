/*
 * Runs an ARCore session inside an Expo view. A GLSurfaceView renderer handles each camera frame:
 * it draws the camera feed or a reveal mask, then a grid and point overlays, and it sends
 * throttled depth or point-cloud samples through a two-job queue to a geometry worker thread,
 * which updates surface fusion and reveal evidence. Status, frame and chunk events reach
 * JavaScript through event dispatchers, posted on the main handler when required. Recording writes
 * ARCore MP4 datasets in physical chunks: a main-thread timer asks for rotation, the GL thread
 * stops the session recording, and a separate finalize thread promotes, journals and inspects each
 * closed chunk before the next one starts or the final promise settles. State is split by thread:
 * GL-thread fields, @Volatile and atomic fields read across threads, geometryLock around fusion
 * and mesh snapshots, and rotateInspectGate counting the chunk inspections that the final stop
 * waits for.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.content.Context
import android.net.Uri
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import com.google.ar.core.Anchor
import com.google.ar.core.Camera
import com.google.ar.core.CameraConfig
import com.google.ar.core.CameraConfigFilter
import com.google.ar.core.CameraIntrinsics
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.LightEstimate
import com.google.ar.core.Pose
import com.google.ar.core.RecordingConfig
import com.google.ar.core.RecordingStatus
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.NotYetAvailableException
import com.google.ar.core.exceptions.RecordingFailedException
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.io.File
import java.io.FileNotFoundException
import java.util.Collections
import java.util.EnumSet
import java.util.Locale
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.round
import kotlin.math.sqrt

/**
 * The view is both the Expo view and the GLSurfaceView renderer. onSurfaceCreated,
 * onSurfaceChanged and onDrawFrame run on the GL thread owned by glView, while setters, record and
 * stop arrive from other threads and pass GL work over with glView.queueEvent.
 */
class OrisceneArCaptureView(context: Context, appContext: AppContext) :
  ExpoView(context, appContext),
  GLSurfaceView.Renderer {

  /**
   * The five dispatchers below are only invoked inside emitBridgeEvent blocks in this class, so
   * each event is dropped after destroy and, unless the call opts out, while the session is not
   * resumed.
   */
  private val onCameraReady by EventDispatcher<Map<String, Any>>()
  private val onMountError by EventDispatcher<Map<String, Any>>()
  private val onArFrame by EventDispatcher<Map<String, Any?>>()
  private val onArStatus by EventDispatcher<Map<String, Any?>>()
  private val onPhysicalChunkClosed by EventDispatcher<Map<String, Any>>()

  /**
   * Child surface that owns the GL thread; init sets this view as its renderer.
   */
  private val glView = GLSurfaceView(context)
  /**
   * Main-looper handler used for the recording timers, the stop retry loop and, when
   * shouldPostBridgeEventsViaMainHandler() says so, event delivery.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Worker thread and handler are created by startGeometryWorker and torn down by
   * stopGeometryWorker. While the handler is null, geometry jobs run inline on the GL thread.
   */
  private var geometryWorkerThread: HandlerThread? = null
  private var geometryWorkerHandler: Handler? = null
  /**
   * Geometry observer chosen for the given model file. Its event callback copies each payload,
   * stamps it with the elapsed-realtime milliseconds and appends it to CaptureEvidence, passing
   * the same milliseconds again as text.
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
   * Fusion engine. processGeometryJob updates it under geometryLock, and the status and frame
   * payloads read snapshots from it.
   */
  private val surfaceFusion = SurfaceFusionEngine()
  /**
   * Holds the world-frame epoch and jump counters. Its epoch decides which geometry jobs may fuse
   * and when the mesh anchor is recreated, and allowsFusion() drives the mesh warm-up gate.
   */
  private val poseGate = PoseDiscontinuityGate()
  /**
   * Mesh store. Tiles it evicts are handed to meshSession.persistEvicted through
   * onWorldMeshTilesEvicted.
   */
  private val worldMesh: WorldMeshAccumulator = createObservedTriangleMeshStore { payloads ->
    onWorldMeshTilesEvicted(payloads)
  }
  /**
   * Persists and reloads world mesh for the bound capture session id. It reads the current epoch
   * from poseGate and reports aligned relocalizations back to it.
   */
  private val meshSession = WorldMeshSessionController(
    context.filesDir,
    worldMesh,
    worldFrameEpochProvider = { poseGate.worldFrameEpoch() },
    onAlignedRelocalization = { poseGate.noteSuccessfulRelocalization() }
  )
  /**
   * One reusable mesh builder per grid profile, keyed by the profile, so a profile switch picks an
   * existing builder instead of allocating a new one.
   */
  private val depthMeshBuilders = MeshGridProfile.entries.associateWith { profile ->
    LiveDepthMeshBuilder(profile.rows, profile.columns)
  }
  private val meshRejectionWindow = MeshRejectionCounterWindow()
  /**
   * Last grid profile chosen by buildLiveDepthMeshFromSnapshot. It is read by the status payload
   * and by updateEvidenceQualityFromJob to size the confidence subsampling.
   */
  @Volatile
  private var lastMeshGridProfile = MeshGridProfile.NEAR
  /**
   * Timing counters for frames, analysis and mesh updates; closeSessionOnGlThread resets them.
   */
  private val performance = CapturePerformanceMonitor()
  /**
   * Analysed-frame counters for one logical recording. They are reset only when a new recording
   * starts, not across chunk rotations, so the final stop result covers every chunk.
   */
  private val runtimeCounters = CaptureArRuntimeCounters()
  /**
   * Holds at most two jobs between the GL thread and the geometry worker. Record start and
   * stopGeometryWorker clear it.
   */
  private val geometryQueue = GeometryAnalysisQueue(2)
  /**
   * Lock held by the worker around surfaceFusion.update. Other threads also take it when they
   * reset fusion or the world mesh or replace lastMeshSnapshot and lastRenderMode.
   */
  private val geometryLock = Any()
  /**
   * Hand-off slot that applyPublishedGeometryOnGlThread reads with getAndSet(null), so each
   * published result is applied at most once.
   */
  private val publishedGeometry = AtomicReference<PublishedGeometry?>(null)
  /**
   * Latest accepted world points, capped by the worker at MAX_SIDECAR_WORLD_POINTS. The frame
   * summary and the point overlay read them.
   */
  private val publishedWorldPoints = AtomicReference<List<GeometryPoint>>(emptyList())
  private val evidenceQualityPipeline = EvidenceQualityPipeline()
  /**
   * Wireframe style from the evidence pipeline. The worker and clearWorldGeometry replace it, and
   * it is pushed to meshRenderer.
   */
  private val publishedQualityStyle = AtomicReference(evidenceQualityPipeline.currentStyle())
  private val nativeRevealConfiguration = NativeRevealConfiguration.fieldOperatorFeedback()
  /**
   * Null when the native reveal session cannot be created. Every use reaches it through ?., and in
   * that case onSurfaceCreated logs NativeRevealBridge.unavailableReason.
   */
  private val nativeRevealSession = NativeRevealSession.createOrNull(nativeRevealConfiguration)
  /**
   * Replaced as one immutable value by drawEligibleMaskOnGlThread and read field by field by
   * publishArFrameSummary.
   */
  @Volatile
  private var latestRevealDiagnostics = RevealDiagnostics()
  private val fineRevealEvidence = FineRevealEvidence()
  /**
   * Latest fine reveal surface from the worker. The GL thread compares its epoch with poseGate
   * before treating its points as current.
   */
  private val publishedFineRevealSurface = AtomicReference(
    FineRevealSurfaceSnapshot.empty()
  )
  private val operatorRevealEvidence = OperatorRevealEvidence()
  /**
   * Mask generator for operator reveal points. Each mask sample unions its output with the native
   * reveal mask.
   */
  private val operatorRevealMask = EligibleDisplayMask(4, 65_536, 20f, 16f, 18f)
  /**
   * Current overlay mesh snapshot and its render mode label, both reported in the status and frame
   * payloads.
   */
  private var lastMeshSnapshot: LiveDepthMeshSnapshot = worldMesh.snapshot()
  private var lastRenderMode = "NONE"
  /**
   * Vertices last handed to the point-cloud overlay renderer; they are emptied whenever that
   * overlay is cleared.
   */
  private var overlayPointCloudVertices = FloatArray(0)
  /**
   * User mesh display options, always stored normalized. Each setter copies, normalizes and then
   * queues the new value to the renderer on the GL thread.
   */
  @Volatile
  private var liveMeshDisplayOptions = LiveMeshDisplayOptions().normalized()
  /**
   * Decides whether the background is the camera feed or the eligible mask, and whether the screen
   * grid is drawn.
   */
  @Volatile
  private var liveMeshGuideMode = LiveMeshGuideMode.COMPLETED_ONLY
  /**
   * Last adaptive mesh decision. It starts from a nominal thermal state with no timing data until
   * applyLiveMeshAdaptiveOnGlThread evaluates real numbers.
   */
  @Volatile
  private var lastMeshAdaptive = LiveMeshAdaptivePolicy.evaluate(
    LiveMeshAdaptiveInput(LiveMeshDisplayOptions().normalized(), "nominal", null)
  )
  /**
   * Summary of the chosen camera config, or a none-available or select-failed marker, reported in
   * the status payload.
   */
  private var selectedCameraConfigSummary = "unset"
  /**
   * Depth mode that was actually configured. DISABLED makes the status report depthState as
   * unsupported.
   */
  private var configuredDepthMode: Config.DepthMode = Config.DepthMode.DISABLED
  /**
   * Viewport size. It starts at 1 and is only ever assigned values clamped to at least 1.
   */
  private var viewportWidth = 1
  private var viewportHeight = 1
  /**
   * Gate for submitGeometryAnalysisIfDue. The caller can turn it off, and so can exhausted
   * frame-error recovery.
   */
  private var analysisEnabled = true
  /**
   * Read when a mesh grid profile is chosen. setAnalysisRateScale derives analysisIntervalMs from
   * the same value.
   */
  @Volatile
  private var analysisRateScale = 1.0
  private var analysisIntervalMs = LIVE_ANALYSIS_INTERVAL_NORMAL_MS
  /**
   * Seconds until automaticStop fires. record() takes it from options.maxDuration and defaults to
   * 1800, which is 30 minutes.
   */
  private var logicalMaxDurationSeconds = 1800L
  /**
   * Index of the physical chunk being recorded. record() sets it to 0, and each rotation advances
   * it through CaptureChunkBoundary.nextPhysicalChunkIndex.
   */
  private var physicalChunkIndex = 0
  /**
   * Last camera timestamp and host stop time of the previous chunk, used for boundary gap
   * estimates. Zero means there is no previous chunk, which leaves the gap unavailable.
   */
  @Volatile
  private var previousChunkLastCameraTimestampNs = 0L
  @Volatile
  private var previousChunkStopElapsedRealtimeNs = 0L
  private var journalSessionId: String? = null
  private var journalSegmentIndex = 0
  /**
   * Payloads of chunks closed by rotation. Finalize threads append to it, record() clears it, and
   * the final stop copies it; the list is synchronized because these threads differ.
   */
  private val completedPhysicalChunks = Collections.synchronizedList(mutableListOf<Map<String, Any?>>())
  /**
   * Start timing evidence per physical chunk index. It is written on the GL thread when recording
   * starts and read later by finalize threads.
   */
  private val chunkRecordingStartEvidence = ConcurrentHashMap<Int, ChunkRecordingStartEvidence>()
  /**
   * Number of rotation inspections still running. rotateInspectGate is the monitor used to wait
   * until it reaches zero.
   */
  private val rotateInspectPending = AtomicInteger(0)
  private val rotateInspectGate = Object()
  /**
   * Purpose of the next stop. USER is the resting value; CHUNK_ROTATE marks a rotation in progress
   * until the next chunk has started.
   */
  private var pendingStopTrigger = CaptureStopTrigger.USER
  /**
   * Last world-frame continuity result. WORLD_FRAME_JUMP makes analysed frames pose-invalid.
   */
  private var lastWorldFrameState = WorldFrameContinuity.WORLD_FRAME_UNKNOWN
  /**
   * Starts as the decision for no tracking and no geometry. Analysis, worker jobs and clears
   * replace it.
   */
  private var lastGeometryDecision = GeometrySourceSelector.decide(
    tracking = false,
    depthUsable = false,
    pointCloudUsable = false,
    geometryExists = false
  )
  private var lastDepthConfidenceProvenance = DepthConfidenceProvenance.NO_CONFIDENCE
  /**
   * Signature and time of the last point-cloud diagnostic, used to throttle repeated log lines.
   */
  private var lastPointCloudDiagnosticSignature = ""
  private var lastDepthGeometryQuality = DepthGeometryQuality.unavailable()
  /**
   * Recent tracked camera poses with intrinsics. Each tracked frame adds one, and depth snapshot
   * acquisition receives the history.
   */
  private val arPoseHistory = ArPoseHistory()
  /**
   * Epoch for which meshWorldAnchor was created. The value -1 forces an anchor on the first
   * tracked frame; meshAnchorPoseMatrix holds that anchor's latest pose.
   */
  private var meshWorldAnchorEpoch = -1
  private val meshAnchorPoseMatrix = FloatArray(16)
  /**
   * Fires after logicalMaxDurationSeconds. It marks the stop as AUTOMATIC before calling
   * stopRecording, so the GL-side stop runs with that trigger.
   */
  private val automaticStop = Runnable {
    pendingStopTrigger = CaptureStopTrigger.AUTOMATIC
    stopRecording()
  }
  /** CHUNK_ROTATE after each physical segment (UI thread timer). */
  private val chunkRotateRunnable =
    Runnable {
      // Blocked capabilities skip the rotation instead of cancelling it. Rescheduling without
      // resetting the logical max checks again one chunk period later, while automaticStop keeps
      // its deadline.
      val capabilities = CaptureCapabilityRegistry.detectDeviceCapabilities(context)
      if (capabilities.fullCaptureBlocked) {
        Log.w(
          "ORISCENE_CAPTURE",
          "ORISCENE_CAPTURE action=CHUNK_ROTATE_SKIPPED reason=FULL_CAPTURE_BLOCKED",
        )
        scheduleRecordingTimers(resetLogicalMax = false)
        return@Runnable
      }
      // The LOW_TIER_RECORD_STOP reason is handled the same way: skip this rotation and
      // reschedule.
      if (capabilities.reasons.contains("LOW_TIER_RECORD_STOP")) {
        Log.w(
          "ORISCENE_CAPTURE",
          "ORISCENE_CAPTURE action=CHUNK_ROTATE_SKIPPED reason=LOW_TIER_RECORD_STOP",
        )
        scheduleRecordingTimers(resetLogicalMax = false)
        return@Runnable
      }
      val chunkSeconds = CaptureVideoChunkConfig.chunkSeconds()
      // A chunk length of zero or less disables rotation. Returning here without rescheduling
      // leaves no further rotation timer.
      if (chunkSeconds <= 0) return@Runnable
      // There is nothing to rotate unless a recording and its evidence writer are live.
      if (recordPromise == null || arEvidenceWriter == null) return@Runnable
      // Only a plainly running recording rotates. An automatic stop or a rotation already in
      // flight leaves the trigger at a value other than USER.
      if (pendingStopTrigger != CaptureStopTrigger.USER) return@Runnable
      // Setting CHUNK_ROTATE makes a concurrent stopRecording retry until the restart sets the
      // trigger back to USER.
      pendingStopTrigger = CaptureStopTrigger.CHUNK_ROTATE
      glView.queueEvent {
        stopRecordingOnGlThread(CaptureStopTrigger.CHUNK_ROTATE)
      }
    }
  /**
   * ARCore session. It is created, resumed, paused and closed only in code that runs on the GL
   * thread.
   */
  private var session: Session? = null
  /**
   * destroy and onActivityBackgrounded may clear this from another thread, when
   * shouldClearSessionResumedBeforeGlPause allows, so onDrawFrame stops before the queued GL pause
   * runs.
   */
  @Volatile
  private var sessionResumed = false
  /**
   * Set once by destroy. The renderer, event emission and the rotation path check it to stop work
   * after teardown.
   */
  @Volatile
  private var destroyed = false
  /**
   * User toggle for the point overlay. forceCloseRangePointOverlay can turn the same overlay on
   * without it.
   */
  @Volatile
  private var showArCorePoints = false
  @Volatile
  private var forceCloseRangePointOverlay = false
  /**
   * Last geometry given to session.setDisplayGeometry; closing the session sets it to null so the
   * next session receives the geometry again. The update count goes into the frame summary.
   */
  private var appliedDisplayGeometry: ArDisplayGeometry? = null
  private var displayGeometryUpdateCount = 0
  /**
   * Renderers are created in onSurfaceCreated on the GL thread and used only there. meshRenderer
   * and surfaceRenderer are set to null at creation.
   */
  private var backgroundRenderer: CameraBackgroundRenderer? = null
  private var meshRenderer: LiveDepthMeshRenderer? = null
  private var surfaceRenderer: SurfacePointRenderer? = null
  private var pointCloudOverlayRenderer: ArCorePointCloudOverlayGlRenderer? = null
  private var eligibleMaskOverlay: EligibleMaskOverlay? = null
  private var screenGridOverlay: ScreenGridOverlay? = null
  /**
   * onCameraReady fires once per session; closeSessionOnGlThread clears this flag.
   */
  private var cameraReadySent = false
  /**
   * True when lastMeshSnapshot has changed and still needs a GPU upload. The upload step clears it
   * only after an actual upload.
   */
  private var meshGpuDirty = false
  private var lastUploadedTriangleCount = 0
  private var lastMeshGpuUploadNs = 0L
  private var lastMeshThrottleLogMs = 0L
  /**
   * Canonical fusion warm-up start, where 0 means not started, and the unlock flag that is set
   * after 1500 ms of uninterrupted fusion.
   */
  private var meshWarmUpStartedElapsedMs = 0L
  private var meshCanonicalFusionUnlocked = false
  /**
   * ARCore anchor used as the mesh's local origin, recreated for each world-frame epoch.
   */
  private var meshWorldAnchor: Anchor? = null
  private var lastCurrentFrameGrid: LiveDepthMeshSnapshot? = null
  /**
   * Timestamp of the last frame that passed the freshness check. It stops the same ARCore frame
   * from being analysed twice.
   */
  private var lastProcessedFrameTimestampNs = 0L
  /**
   * Per-chunk camera timeline: first and last frame timestamps, frame count and backward steps.
   * All are zeroed when a chunk starts and copied when it stops.
   */
  @Volatile
  private var chunkFirstCameraTimestampNs = 0L
  @Volatile
  private var chunkLastCameraTimestampNs = 0L
  @Volatile
  private var chunkCameraFrameCount = 0L
  @Volatile
  private var chunkCameraTimestampRegressionCount = 0L
  /**
   * Per-chunk recording anchors in elapsed realtime, uptime and UTC. They are set around
   * startRecording and copied into journals and payloads.
   */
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
  /**
   * Frame timestamp of the last status event and the running sequence number sent with each one.
   */
  private var lastArStatusTimestampNs = 0L
  private var arStatusSequence = 0L
  /**
   * Writer for the chunk's .ar.ndjson sidecar. It is non-null only while a chunk records, so frame
   * summaries are appended only during recording.
   */
  private var arEvidenceWriter: ArEvidenceWriter? = null
  /**
   * Consecutive frame errors and session restarts, counted by handleTransientFrameError.
   */
  private var consecutiveFrameErrors = 0
  private var sessionRestartAttempts = 0
  /**
   * Last logged native reveal failure. The same failure is logged only once, until a frame
   * succeeds.
   */
  private var nativeRevealFailureSignature: String? = null
  /**
   * MP4 file of the running chunk. Non-null means a chunk is recording, which turns on camera
   * timeline counting in onDrawFrame.
   */
  private var recordingFile: File? = null
  /**
   * Promise of the running record call. It stays set across chunk rotations and is cleared by the
   * final stop or by a failure.
   */
  private var recordPromise: Promise? = null
  /**
   * Set when frame-error recovery is exhausted. Nothing in this class clears it, and while it
   * holds no geometry is submitted.
   */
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
  /**
   * Timestamp of the last raw depth image sent for analysis, so the same depth image is not
   * resubmitted.
   */
  private var lastIntegratedRawDepthTimestampNs = 0L
  /**
   * Duration and start time of the last onDrawFrame; the duration feeds the adaptive mesh policy.
   */
  private var lastDrawFrameMs: Double? = null
  private var lastDrawFrameStartedNs = 0L
  /**
   * Last computed eligible mask, reused between throttled samples. It is cleared when the guide
   * mode stops showing the reveal.
   */
  private var lastEligibleMaskFrame: EligibleDisplayMaskFrame? = null
  private var lastEligibleMaskLogSignature: String? = null
  private var lastEligibleMaskNs = 0L
  /**
   * Last valid light estimate. Both fields are null when the estimate is invalid or cannot be
   * read.
   */
  private var lastLightEstimateColorCorrection: FloatArray? = null
  private var lastLightEstimatePixelIntensity: Float? = null
  private var lastPointCloudCount = 0
  private var lastPointCloudDiagnosticElapsedMs = 0L
  private var lastPointOverlayRefreshElapsedMs = 0L
  private var lastRevealMotionLogElapsedMs = 0L
  /**
   * Pose at the first tracked reveal frame, which is the origin for the motion log. World clears
   * reset it.
   */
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
     * Minimum spacing between status events on the camera timeline: 400 ms, so about every 12th
     * frame at 30 fps.
     */
    private const val AR_STATUS_INTERVAL_NS = 400_000_000L
    /**
     * How long after a resume the status may still report depth as warming.
     */
    private const val DEPTH_WARMUP_WINDOW_MS = 3000L
    /**
     * Consecutive frame errors needed before recovery: 45, about 1.5 s of failures at 30 fps.
     */
    private const val FRAME_ERROR_RECOVERY_THRESHOLD = 45
    private const val MAX_SESSION_RESTART_ATTEMPTS = 2
    /**
     * The point overlay is rebuilt at most every 100 ms, about ten times a second, but drawn every
     * frame.
     */
    private const val POINT_OVERLAY_REFRESH_INTERVAL_MS = 100L
    /**
     * Caps: 256 world points per frame payload, 192 sampled ARCore points, 768 overlay points and
     * 512 depth points per job.
     */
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
     * Live views are held weakly, and the static activity hooks fan out to them.
     */
    private val activeViews = Collections.synchronizedSet(
      Collections.newSetFromMap<OrisceneArCaptureView>(WeakHashMap())
    )
        /**
         * The same point-cloud diagnostic may repeat at most once per 5 s, and overlay merge cells
         * are 1.5 cm wide.
         */
        private const val POINT_CLOUD_DIAGNOSTIC_INTERVAL_MS: Long = 5_000L
        private const val OPERATOR_OVERLAY_CELL_SIZE_METERS: Float = 0.015f
        private fun register(view: OrisceneArCaptureView) {
            activeViews.add(view)
        }

        private fun unregister(view: OrisceneArCaptureView) {
            activeViews.remove(view)
        }

        fun onActivityForegrounded() {
            // Iterates over a copy, so views can register or unregister while the loop runs.
            activeViews.toList().forEach { it.onActivityForegrounded() }
        }

        fun onActivityBackgrounded() {
            activeViews.toList().forEach { it.onActivityBackgrounded() }
        }

        fun destroyAll() {
            // Iterates over a copy because each destroy() unregisters its view from the set.
            activeViews.toList().forEach { it.destroy() }
        }

        /** Restarts MP4 recording for the next chunk; returns the failure, or null on success. */
        private fun attemptRestartOnGl(view: OrisceneArCaptureView, segmentIndex: Int): Exception? {
            return try {
                view.beginMp4RecordingOnGlThread(resetWorldGate = false)
                // The USER trigger is restored only after the new chunk has started, which
                // releases any stopRecording waiting on CHUNK_ROTATE.
                view.pendingStopTrigger = CaptureStopTrigger.USER
                // Only the rotation timer is reposted; the logical max timer keeps its original
                // deadline.
                view.scheduleRecordingTimers(resetLogicalMax = false)
                CaptureRuntimeState.setRecordingActive(true)
                Log.i("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=CHUNK_NEXT_STARTED chunkIndex=${view.physicalChunkIndex} logicalSegmentIndex=$segmentIndex")
                null
            } catch (error: Exception) {
                Log.e("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=CHUNK_ROTATE_RESTART_FAILED", error)
                error
            }
        }

        /**
         * Restarts recording, retrying once after entering capture recovery. If both attempts fail,
         * the pending record promise is rejected. Always releases [restartLatch].
         */
        private fun rotatePhysicalChunkOffGlThreadLatched(
            restartError: Ref.ObjectRef<Exception?>,
            view: OrisceneArCaptureView,
            restartLatch: CountDownLatch,
            segmentIndex: Int,
        ) {
            try {
                restartError.element = attemptRestartOnGl(view, segmentIndex)
                if (restartError.element != null) {
                    // Capture recovery is entered before the retry, so the second attempt runs in
                    // that state.
                    CaptureRuntimeState.beginCaptureRecovery()
                    Log.w("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=CHUNK_ROTATE_RECOVERY chunkIndex=${view.physicalChunkIndex}")
                    restartError.element = attemptRestartOnGl(view, segmentIndex)
                }
                if (restartError.element != null) {
                    val pending = view.recordPromise
                    // The promise is cleared before the reject, so later stop paths see no active
                    // recording.
                    view.recordPromise = null
                    CaptureRuntimeState.markIdle()
                    pending?.reject("AR_CHUNK_ROTATE_FAILED", restartError.element!!.message, restartError.element)
                }
            } finally {
                restartLatch.countDown()
            }
        }
  }

  /**
   * Calling this twice is harmless: the second call returns while the handler exists. The callback
   * ignores the message content, and any message just wakes it to drain the queue.
   */
  private fun startGeometryWorker() {
    if (geometryWorkerHandler != null) return
    val thread = HandlerThread("oriscene-geometry").also { it.start() }
    geometryWorkerThread = thread
    geometryWorkerHandler = Handler(thread.looper) {
      // Drain every queued job on each wake-up.
      while (true) {
        val job = geometryQueue.poll() ?: break
        processGeometryJob(job)
      }
      true
    }
  }

  /**
   * Queued jobs and pending wake-ups are dropped before quitSafely, so a job already running
   * finishes but no further job starts. After this, submissions run inline because the handler is
   * null.
   */
  private fun stopGeometryWorker() {
    geometryQueue.clear()
    geometryWorkerHandler?.removeCallbacksAndMessages(null)
    geometryWorkerThread?.quitSafely()
    geometryWorkerHandler = null
    geometryWorkerThread = null
  }

  fun setAnalysisEnabled(enabled: Boolean) {
    analysisEnabled = enabled
  }

  /**
   * If analysisIntervalMsForScale returns Long.MAX_VALUE, submitGeometryAnalysisIfDue treats
   * analysis as switched off.
   */
  fun setAnalysisRateScale(scale: Double) {
    analysisRateScale = scale
    analysisIntervalMs = analysisIntervalMsForScale(scale)
  }

  /**
   * Preserving the EGL context across pauses keeps GL objects, including the camera texture, valid
   * after backgrounding. Continuous mode calls onDrawFrame repeatedly. The worker starts and the
   * view registers for activity callbacks here.
   */
  init {
    glView.setEGLContextClientVersion(2)
    glView.preserveEGLContextOnPause = true
    glView.setRenderer(this)
    glView.renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
    addView(glView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    startGeometryWorker()
    register(this)
  }


  /**
   * Clearing is skipped while the close-range overlay forces points on, so hiding the user's
   * points does not blank that overlay.
   */
  fun setShowArCorePoints(enabled: Boolean) {
    showArCorePoints = enabled
    if (!enabled && !forceCloseRangePointOverlay) {
      overlayPointCloudVertices = FloatArray(0)
      // GL objects may only be touched on the GL thread, hence queueEvent.
      glView.queueEvent { pointCloudOverlayRenderer?.clear() }
    }
  }

  fun setShowLiveMesh(enabled: Boolean) {
    liveMeshDisplayOptions = liveMeshDisplayOptions.copy(showMesh = enabled).normalized()
    applyLiveMeshDisplayOptionsOnGlThread()
  }

  fun setShowLiveMeshNodes(enabled: Boolean) {
    liveMeshDisplayOptions = liveMeshDisplayOptions.copy(showNodes = enabled).normalized()
    applyLiveMeshDisplayOptionsOnGlThread()
  }

  /**
   * Wire strings are mapped through fromWire. Leaving reveal mode drops the cached mask, so
   * re-entering it recomputes the mask instead of showing an old one.
   */
  fun setLiveMeshGuideMode(mode: String) {
    val next = LiveMeshGuideMode.fromWire(mode)
    val prev = liveMeshGuideMode
    liveMeshGuideMode = next
    if (!next.showsCompletionReveal()) {
      lastEligibleMaskFrame = null
      lastEligibleMaskLogSignature = null
    }
    Log.i(
      "ORISCENE_AR",
      "ORISCENE_AR action=DISPLAY_MODE_CHANGE from=${prev.name} to=${next.name} " +
        "completionReveal=${next.showsCompletionReveal()} grid=${next.showsScreenGrid()}",
    )
    // Invalidate the cached overlay and redraw at once
    glView.requestRender()
    // The overlay snapshot is rebuilt for the new mode under geometryLock and flagged for the next
    // GPU upload.
    synchronized(geometryLock) {
      lastMeshSnapshot = overlaySnapshot(null)
      lastRenderMode = renderModeForSnapshot(lastMeshSnapshot, true)
      meshGpuDirty = true
    }
  }

  /**
   * The width passes through normalizeLiveMeshLineWidthPx before the options are normalized as a
   * whole.
   */
  fun setLiveMeshLineWidth(width: Double) {
    liveMeshDisplayOptions =
      liveMeshDisplayOptions.copy(
        lineWidthPx = normalizeLiveMeshLineWidthPx(width),
      ).normalized()
    applyLiveMeshDisplayOptionsOnGlThread()
  }

  /**
   * Options are read before queueing, so the GL thread applies the value current at call time.
   */
  private fun applyLiveMeshDisplayOptionsOnGlThread() {
    val opts = liveMeshDisplayOptions
    glView.queueEvent {
      meshRenderer?.setDisplayOptions(opts)
    }
  }

  /**
   * Gives the adaptive policy the user options, the thermal label and the last mesh-update and
   * draw timings. The renderer then receives the policy's effective options in place of the user
   * options, plus stride, line and edge hints.
   */
  private fun applyLiveMeshAdaptiveOnGlThread() {
    val nowNs = SystemClock.elapsedRealtimeNanos()
    val perf = performance.snapshot(nowNs)
    val adaptive =
      LiveMeshAdaptivePolicy.evaluate(
        LiveMeshAdaptiveInput(
          userOptions = liveMeshDisplayOptions,
          thermalState = currentThermalStateLabel(),
          meshUpdateMs = perf.meshUpdateMs,
          drawFrameMs = lastDrawFrameMs,
        ),
      )
    lastMeshAdaptive = adaptive
    meshRenderer?.setDisplayOptions(adaptive.effectiveOptions)
    meshRenderer?.setAdaptiveHints(
      adaptive.strideMultiplier,
      adaptive.thinLinesPreferred,
      adaptive.maxExpandedEdges,
      adaptive.adaptiveSparseStatus,
    )
  }

  /**
   * The overlay draws when the user asks for it or when close-range depth has forced it on.
   */
  private fun shouldDrawPointCloudOverlay(): Boolean = showArCorePoints || forceCloseRangePointOverlay

  /**
   * Blank ids become null. Only a switch between two different non-null ids clears geometry. A
   * null id keeps the old journal id but is still passed to meshSession.
   */
  fun setCaptureSessionId(sessionId: String?) {
    val next = sessionId?.takeIf { it.isNotBlank() }
    val prev = journalSessionId
    if (prev != null && next != null && prev != next) {
      // Clear the previous session's geometry before adopting the new id
      glView.queueEvent {
        meshSession.checkpoint("CROSS_SESSION_CLEAR")
        clearWorldGeometry(reason = "CROSS_SESSION_CLEAR")
      }
    }
    if (next != null) {
      journalSessionId = next
    }
    meshSession.setSessionId(next)
    if (next != null) {
      glView.queueEvent {
        applyMeshReloadOnGlThread(reason = "CAPTURE_SESSION_BOUND")
      }
    }
  }

  /**
   * Rejects a second concurrent record. Chunk bookkeeping for the new logical recording is reset
   * on the calling thread, and the recording itself starts on the GL thread, where a failure rolls
   * back and rejects.
   */
  fun record(
    options: Map<String, Any?>,
    promise: Promise,
  ) {
    if (recordPromise != null) {
      promise.reject("AR_RECORDING_ACTIVE", "AR recording is already active.", null)
      return
    }
    recordPromise = promise
    // maxDuration is in seconds; a value that is not a number falls back to 1800.
    logicalMaxDurationSeconds = (options["maxDuration"] as? Number)?.toLong() ?: 1_800L
    // A missing or blank sessionId keeps the id bound earlier by setCaptureSessionId.
    journalSessionId = (options["sessionId"] as? String)?.takeIf { it.isNotBlank() } ?: journalSessionId
    if (journalSessionId != null) {
      meshSession.setSessionId(journalSessionId)
    }
    journalSegmentIndex = (options["segmentIndex"] as? Number)?.toInt() ?: 0
    physicalChunkIndex = 0
    completedPhysicalChunks.clear()
    chunkRecordingStartEvidence.clear()
    // Resets the inspection count and wakes any thread waiting at the barrier, so a count left
    // from an earlier recording does not hold up this recording's stop.
    synchronized(rotateInspectGate) {
      rotateInspectPending.set(0)
      rotateInspectGate.notifyAll()
    }
    pendingStopTrigger = CaptureStopTrigger.USER
    glView.queueEvent {
      try {
        // The mesh reload runs before the first chunk starts. resetWorldGate true starts the
        // counters and pose gate fresh for this logical recording.
        applyMeshReloadOnGlThread(reason = "RECORD_START")
        beginMp4RecordingOnGlThread(resetWorldGate = true)
        // resetLogicalMax true arms automaticStop; rotations pass false, so the deadline spans all
        // chunks.
        scheduleRecordingTimers(resetLogicalMax = true)
        Log.i(
          "ORISCENE_CAPTURE",
          "ORISCENE_CAPTURE action=RECORD_START chunkSeconds=${CaptureVideoChunkConfig.chunkSeconds()}",
        )
      } catch (error: Exception) {
        // Rollback clears the promise and writer, so a later record() is not rejected as already
        // active.
        val pending = recordPromise
        CaptureRuntimeState.markIdle()
        arEvidenceWriter?.close()
        arEvidenceWriter = null
        recordPromise = null
        recordingFile = null
        pending?.reject("AR_RECORDING_START_FAILED", error.message, error)
        Log.e("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=RECORD_START_FAILED", error)
      }
    }
  }

  fun stopRecording() {
    // A stop that comes while a chunk rotation is under way waits until the next chunk has started
    // (the restart sets the trigger back to USER), so it is not dropped with the closed chunk.
    if (pendingStopTrigger == CaptureStopTrigger.CHUNK_ROTATE && recordPromise != null) {
      mainHandler.postDelayed({ stopRecording() }, 100L)
      return
    }
    // automaticStop is cancelled only when this stop is not part of a rotation.
    if (pendingStopTrigger != CaptureStopTrigger.CHUNK_ROTATE) {
      mainHandler.removeCallbacks(automaticStop)
    }
    // The rotation timer is always cancelled. The lambda reads pendingStopTrigger when it runs on
    // the GL thread, not when it is queued.
    mainHandler.removeCallbacks(chunkRotateRunnable)
    glView.queueEvent { stopRecordingOnGlThread(pendingStopTrigger) }
  }

  /**
   * Runs only once. It cancels the timers, then on the GL thread stops any recording as
   * VIEW_DESTROYED and closes the session. It waits up to 1 s for that before stopping the worker
   * and pausing the GL view; after the timeout, teardown continues while the GL work may still be
   * pending.
   */
  fun destroy() {
    if (destroyed) {
      return
    }
    destroyed = true
    if (shouldClearSessionResumedBeforeGlPause()) {
      sessionResumed = false // Stop frame processing before the GL thread is paused.
    }
    mainHandler.removeCallbacks(automaticStop)
    mainHandler.removeCallbacks(chunkRotateRunnable)
    unregister(this)

    val latch = CountDownLatch(1)
    glView.queueEvent {
      stopRecordingOnGlThread(CaptureStopTrigger.VIEW_DESTROYED)
      closeSessionOnGlThread()
      nativeRevealSession?.close()
      latch.countDown()
    }
    latch.await(1, TimeUnit.SECONDS)
    stopGeometryWorker()
    glView.onPause()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // glView.onResume restarts the renderer thread after an earlier onPause.
    glView.onResume()
  }

  override fun onDetachedFromWindow() {
    // Detaching tears the view down. Re-attaching resumes the GL view but does not undo destroy:
    // destroyed stays true and onDrawFrame finds no session.
    destroy()
    super.onDetachedFromWindow()
  }

  /**
   * Resume ARCore on the GL thread when the Activity is foregrounded.
   */
  fun onActivityForegrounded() {
    if (destroyed) {
      return
    }
    glView.onResume()
    // resumeSessionOnGlThread does nothing without a session or when the session is already
    // resumed.
    glView.queueEvent {
      resumeSessionOnGlThread()
    }
  }

  /**
   * Pause ARCore before Android leaves RESUMED state (Recents / HOME / task hide).
   * Waits up to 750 ms for the GL thread to pause the session.
   */
  fun onActivityBackgrounded() {
    if (destroyed) {
      return
    }
    // The GL block checkpoints the mesh, stops any recording as APP_BACKGROUND, then pauses
    // ARCore. The 750 ms wait bounds how long the caller blocks before the GL view itself pauses.
    if (shouldClearSessionResumedBeforeGlPause()) {
      sessionResumed = false // Stop new GL draw callbacks immediately; session.pause() also runs.
    }
    val latch = CountDownLatch(1)
    glView.queueEvent {
      meshSession.checkpoint("APP_BACKGROUND")
      stopRecordingOnGlThread(CaptureStopTrigger.APP_BACKGROUND)
      pauseSessionOnGlThread()
      latch.countDown()
    }
    latch.await(750, TimeUnit.MILLISECONDS)
    glView.onPause()
  }

  /**
   * Runs on the GL thread each time an EGL context is created. Renderers are rebuilt here; the
   * session is created only once, because initializeSessionOnGlThread returns when one exists.
   */
  override fun onSurfaceCreated(
    unused: GL10?,
    config: EGLConfig?,
  ) {
    GLES20.glClearColor(0f, 0f, 0f, 1f)
    backgroundRenderer = CameraBackgroundRenderer()
    surfaceRenderer = null
    meshRenderer = null
    eligibleMaskOverlay = EligibleMaskOverlay()
    screenGridOverlay = ScreenGridOverlay()
    pointCloudOverlayRenderer = ArCorePointCloudOverlayGlRenderer()
    meshGpuDirty = false
    Log.i(
      "ORISCENE_AR",
      "ORISCENE_AR action=LIGHTWEIGHT_REVEAL_INIT meshRenderer=0 pointOverlay=1 gpuOcclusion=0",
    )

    val revealSession = nativeRevealSession
    if (revealSession != null) {
      Log.i("ORISCENE_AR", "ORISCENE_AR action=NATIVE_REVEAL_READY version=${revealSession.version}")
    } else {
      val bridgeError = NativeRevealBridge.unavailableReason
      Log.e(
        "ORISCENE_AR",
        "ORISCENE_AR action=NATIVE_REVEAL_UNAVAILABLE reason=${bridgeError ?: "create_failed"}",
      )
    }

    // Called last, so the background renderer's texture exists when the session is given its
    // camera texture name.
    initializeSessionOnGlThread()
  }

  /**
   * Display geometry is passed on to ARCore so its projection matches the new surface size.
   */
  override fun onSurfaceChanged(
    unused: GL10?,
    width: Int,
    height: Int,
  ) {
    viewportWidth = width.coerceAtLeast(1)
    viewportHeight = height.coerceAtLeast(1)
    GLES20.glViewport(0, 0, viewportWidth, viewportHeight)
    meshRenderer?.setViewportSize(viewportWidth, viewportHeight)
    screenGridOverlay?.setViewport(viewportWidth, viewportHeight)
    updateDisplayGeometry()
  }

  /**
   * Clears the screen on every callback. Once a frame is obtained the passes are drawn every
   * callback, but pose history, timeline counting, status and analysis run only for frames with a
   * new timestamp. NotYetAvailable is only logged; other errors count toward recovery.
   */
  override fun onDrawFrame(unused: GL10?) {
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
    val activeSession = session ?: return
    if (destroyed || !sessionResumed) {
      return
    }

    val drawStartedNs = SystemClock.elapsedRealtimeNanos()
    try {
      updateDisplayGeometry()
      // A successful update resets the consecutive error count; exceptions from update() go to the
      // catch blocks below.
      val frame = activeSession.update()
      val camera = frame.camera
      consecutiveFrameErrors = 0

      if (!cameraReadySent) {
        cameraReadySent = true
        emitBridgeEvent {
          onCameraReady(
            mapOf(
              "arCore" to true,
              "cameraOwner" to "arcore",
            ),
          )
        }
        Log.i("ORISCENE_AR", "ORISCENE_AR action=CAMERA_READY")
      }

      // Near and far clip planes are 0.05 m and 100 m.
      val view = FloatArray(16)
      val projection = FloatArray(16)
      camera.getViewMatrix(view, 0)
      camera.getProjectionMatrix(projection, 0, 0.05f, 100f)

      // Pass 1: Background (eligible mask in reveal mode, otherwise the camera feed)
      // This MUST be the lowest layer.
      if (liveMeshGuideMode.showsCompletionReveal()) {
        drawEligibleMaskOnGlThread(frame, view, projection, camera)
      } else {
        backgroundRenderer?.draw(frame)
      }

      // Pass 2: Tactical Grid (On top of camera, below points)
      if (liveMeshGuideMode.showsScreenGrid()) {
        screenGridOverlay?.draw()
      }

      // Pass 3: Raw Points (On top of Grid)
      if (shouldDrawPointCloudOverlay()) {
        val overlayNowMs = SystemClock.elapsedRealtime()
        // The overlay is rebuilt at most every POINT_OVERLAY_REFRESH_INTERVAL_MS; in between, the
        // renderer redraws the last vertices.
        if (overlayNowMs - lastPointOverlayRefreshElapsedMs >= POINT_OVERLAY_REFRESH_INTERVAL_MS) {
          refreshPointCloudOverlayOnGlThread(frame, camera)
          lastPointOverlayRefreshElapsedMs = overlayNowMs
        }
        pointCloudOverlayRenderer?.draw(view, projection)
      }

      val sessionUpdatedTimestamp = frame.timestamp
      if (!isFreshArFrame(lastProcessedFrameTimestampNs, sessionUpdatedTimestamp)) {
        return
      }
      lastProcessedFrameTimestampNs = sessionUpdatedTimestamp

      // Pose history and anchor sync run only while tracking. The continuity check then compares
      // the freshly synced anchor matrix.
      if (camera.trackingState == TrackingState.TRACKING) {
        pushArPoseHistory(frame, camera)
        syncMeshWorldAnchor(frame, camera)
        evaluateWorldFrameContinuityFromAnchor()
      }
      // Only frames seen while a chunk records are counted. Example: timestamps 100, 133 and 120
      // give first 100, last 120, three frames and one regression.
      if (recordingFile != null && frame.timestamp > 0L) {
        if (chunkFirstCameraTimestampNs <= 0L) {
          chunkFirstCameraTimestampNs = frame.timestamp
        }
        if (chunkLastCameraTimestampNs > 0L && frame.timestamp < chunkLastCameraTimestampNs) {
          chunkCameraTimestampRegressionCount++
        }
        chunkLastCameraTimestampNs = frame.timestamp
        chunkCameraFrameCount++
      }
      performance.onFrame()
      emitArStatusIfDue(frame, camera)
      // Once guidance is disabled, frames still draw and report status, but no geometry is
      // analysed.
      if (!guidanceDisabled) {
        submitGeometryAnalysisIfDue(frame, camera)
      }
    } catch (e: NotYetAvailableException) {
      Log.w("ORISCENE_AR", "ORISCENE_AR class=FRAME_TRANSIENT code=NotYetAvailable geometryExists=${lastGeometryDecision.geometryExists}")
    } catch (error: Exception) {
      handleTransientFrameError(error)
    } finally {
      // Draw time is also recorded for frames that fail or return early inside the try.
      lastDrawFrameMs = (SystemClock.elapsedRealtimeNanos() - drawStartedNs) / 1_000_000.0
      lastDrawFrameStartedNs = drawStartedNs
    }
  }

  /**
   * Rate limit on the camera timeline: the first frame emits, then a frame emits once its
   * timestamp is at least 400 ms past the last emitted one. The sequence number advances only for
   * emitted statuses.
   */
  private fun emitArStatusIfDue(
    frame: Frame,
    camera: Camera,
  ) {
    if (!shouldEmitLiveBridgeEvents(destroyed, sessionResumed)) {
      return
    }
    if (lastArStatusTimestampNs != 0L &&
      frame.timestamp - lastArStatusTimestampNs < AR_STATUS_INTERVAL_NS
    ) {
      return
    }
    lastArStatusTimestampNs = frame.timestamp
    ++arStatusSequence
    val payload = liveArStatusBundle(frame, camera, surfaceFusion.snapshot())
    emitBridgeEvent {
      onArStatus(payload)
    }
  }

  private fun emitBridgeEvent(
    requireLiveSession: Boolean = true,
    emit: () -> Unit,
  ) {
    // The destroyed check is repeated inside the posted block because destroy can run between
    // posting and delivery.
    if (destroyed) {
      return
    }
    if (requireLiveSession && !shouldEmitLiveBridgeEvents(destroyed, sessionResumed)) {
      return
    }
    if (shouldPostBridgeEventsViaMainHandler()) {
      mainHandler.post {
        if (!destroyed) {
          emit()
        }
      }
    } else {
      emit()
    }
  }

  // Builds the live AR status payload reported to the app for the current frame.
  private fun liveArStatusBundle(
    frame: Frame,
    camera: Camera,
    snapshot: SurfaceFusionSnapshot,
  ): Map<String, Any?> {
    // qualityMetrics returns the mean cell confidence in 0..1 and its label; the percent is that
    // mean times 100.
    val qualityMetrics = qualityMetrics(snapshot)
    val perfSnapshot = performance.snapshot(SystemClock.elapsedRealtimeNanos())
    val tracking = camera.trackingState == TrackingState.TRACKING
    refreshLightEstimate(frame)
    val percent = qualityMetrics.first * 100.0
    val kind = qualityMetrics.second
    val depthReady = lastGeometryDecision.source == GeometrySource.DEPTH
    val quality = lastDepthGeometryQuality
    val warmingMs = SystemClock.elapsedRealtime() - geometryWarmupStartedElapsedMs
    // The first matching case wins. Example: a DEPTH source with LIMITED quality gives limited;
    // tracking 2 s after a resume with no usable depth, no points and no geometry gives warming;
    // the same frame at 3.5 s gives remote-capture unless the source is POINT_CLOUD.
    val depthState = when {
      configuredDepthMode == Config.DepthMode.DISABLED -> "unsupported"
      depthReady && quality.geometryQuality == GeometryQualityClass.LIMITED -> "limited"
      depthReady -> "ready"
      tracking && warmingMs < DEPTH_WARMUP_WINDOW_MS && !lastDepthUsable && lastPointCloudCount == 0 &&
        !lastGeometryDecision.geometryExists -> "warming"
      tracking && lastGeometryDecision.source == GeometrySource.POINT_CLOUD -> "point-cloud"
      tracking -> "remote-capture"
      else -> "unavailable"
    }
    // Korean operator text, chosen from depthState first and then from the geometry quality class.
    val guidance = when {
      depthState == "remote-capture" -> "촬영 중입니다. 안전거리를 유지하고 좌우로 천천히 이동하여 여러 시점의 영상을 확보하세요"
      depthState == "point-cloud" -> "포인트 기반 관측 중입니다. 원본 영상과 포즈를 계속 확보하세요"
      depthState == "limited" -> "깊이 추정 중 · 천천히 시점을 이동하세요"
      quality.geometryQuality == GeometryQualityClass.GOOD -> "관측 표면 양호"
      else -> "관측 표면을 천천히 다른 위치에서 다시 촬영하세요"
    }
    // Uses the same 0.7 and 0.4 thresholds as the label in qualityMetrics; zero observed cells
    // overrides them.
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
      ),
    )
    val runtimeState = when {
      !sessionResumed -> "paused"
      else -> "ready"
    }
    // Covers every TrackingState; PAUSED is reported as lost.
    val trackingStateWire = when (camera.trackingState) {
      TrackingState.TRACKING -> "tracking"
      TrackingState.PAUSED -> "lost"
      TrackingState.STOPPED -> "unavailable"
    }
    // The counter map is built with zero dropped samples, and only the keys listed below are
    // copied from it.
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
      "recordingState" to CaptureRuntimeState.currentPhase.toRecordingStateWire(),
      "finalizationReason" to null,
      "quickGeometryProvider" to geometryProvider.providerId,
      "quickGeometryVersion" to "1",
      "quickGeometryProvenance" to when (lastGeometryDecision.source) {
        // Only depth is reported as observed. Point cloud and last-good count as tracking-only,
        // and DA3 as model-inferred.
        GeometrySource.DEPTH -> "observed-depth"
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
      "performanceMode" to if (analysisIntervalMs >= LIVE_ANALYSIS_INTERVAL_FAIR_MS) "balanced" else "full",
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
    try {
      val estimate = frame.lightEstimate
      if (estimate.state != LightEstimate.State.VALID) {
        lastLightEstimatePixelIntensity = null
        lastLightEstimateColorCorrection = null
        return
      }
      lastLightEstimatePixelIntensity = estimate.pixelIntensity
      val correction = FloatArray(4)
      // getColorCorrection fills four floats. A new array is stored each time, so a reader holding
      // the previous one does not see it change.
      estimate.getColorCorrection(correction, 0)
      lastLightEstimateColorCorrection = correction
    } catch (e: Exception) {
      lastLightEstimatePixelIntensity = null
      lastLightEstimateColorCorrection = null
    }
  }

private fun qualityMetrics(
  snapshot: SurfaceFusionSnapshot,
): Pair<Double, String> {
  // Example: cell confidences 0.9, 0.5 and 0.4 average 0.6. That is below 0.7 and at least 0.4, so
  // the middle label applies. The mean is clamped to 0..1.
  if (snapshot.cells.isEmpty()) {
    return 0.0 to "관측 대기"
  }

  val coverage = snapshot.cells.map { it.confidence.toDouble() }.average().coerceIn(0.0, 1.0)
  val label =
    when {
      coverage >= 0.7 -> "관측 양호"
      coverage >= 0.4 -> "추가 관측 권장"
      else -> "추가 관측 필요"
    }

  return coverage to label
}

// After 45 consecutive frame errors the session is restarted, at most twice, before guidance is turned off.
private fun handleTransientFrameError(error: Exception) {
  consecutiveFrameErrors += 1
  Log.e(
    "ORISCENE_AR",
    "ORISCENE_AR class=FRAME_TRANSIENT consecutive=$consecutiveFrameErrors code=${error.javaClass.simpleName} geometryExists=${lastGeometryDecision.geometryExists}",
    error,
  )
  // Example: errors 1 to 44 only log. The 45th resets the count and triggers recovery, so the next
  // recovery needs another 45 errors in a row. Any successful update resets the count to zero.
  if (consecutiveFrameErrors < FRAME_ERROR_RECOVERY_THRESHOLD) {
    return
  }
  consecutiveFrameErrors = 0
  if (sessionRestartAttempts < MAX_SESSION_RESTART_ATTEMPTS) {
    sessionRestartAttempts += 1
    Log.w("ORISCENE_AR", "ORISCENE_AR class=SESSION_RECOVERABLE attempt=$sessionRestartAttempts/2")
    restartSessionOnGlThread()
    return
  }
  if (!guidanceDisabled) {
    guidanceDisabled = true
    // analysisEnabled is also turned off. Even if setAnalysisEnabled(true) is called later,
    // onDrawFrame keeps skipping analysis while guidanceDisabled holds.
    analysisEnabled = false
    Log.e(
      "ORISCENE_AR",
      "ORISCENE_AR class=GUIDANCE_DISABLED reason=RECOVERY_EXHAUSTED recordingActive=${CaptureRuntimeState.recordingActive}",
    )
  }
}

/**
 * Pause then resume on the GL thread; the resume also restarts the depth warm-up window.
 */
private fun restartSessionOnGlThread() {
  try {
    pauseSessionOnGlThread()
    resumeSessionOnGlThread()
  } catch (error: Exception) {
    Log.e("ORISCENE_AR", "ORISCENE_AR class=SESSION_RECOVERABLE restartFailed", error)
  }
}

/**
 * Creates one session, chooses the camera config before configure, sets focus, update, plane and
 * depth modes, binds the camera texture and resumes. A failure sends a CAMERA_FATAL mount error
 * even though no session is live.
 */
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
      // Raw depth is preferred over automatic depth. If neither is supported, depth stays disabled
      // and the status reports unsupported.
      val preferredDepthMode =
        when {
          localSession.isDepthModeSupported(Config.DepthMode.RAW_DEPTH_ONLY) -> Config.DepthMode.RAW_DEPTH_ONLY
          localSession.isDepthModeSupported(Config.DepthMode.AUTOMATIC) -> Config.DepthMode.AUTOMATIC
          else -> Config.DepthMode.DISABLED
        }
      config.depthMode = preferredDepthMode
      configuredDepthMode = config.depthMode
      localSession.configure(config)
      // The texture binding is skipped if the background renderer does not exist yet.
      backgroundRenderer?.textureId?.let(localSession::setCameraTextureName)

      session = localSession
      updateDisplayGeometry()
      resumeSessionOnGlThread()
      Log.i(
        "ORISCENE_AR",
        "ORISCENE_AR action=SESSION_INIT depthMode=${config.depthMode} cameraConfig=$selectedCameraConfigSummary",
      )
    } catch (error: Exception) {
      Log.e("ORISCENE_AR", "ORISCENE_AR action=SESSION_INIT_FAILED", error)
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

  /**
   * Prefers 30 fps configs and falls back to all supported ones if none match. It then takes the
   * largest CPU image area, then texture area, then highest maximum fps: a 1920x1080 image beats
   * 640x480 whatever the textures. A failure returns a marker string and leaves the session's
   * default config.
   */
  private fun selectPreferredCameraConfig(localSession: Session): String {
    return try {
      val filter =
        CameraConfigFilter(localSession).apply {
          targetFps = EnumSet.of(CameraConfig.TargetFps.TARGET_FPS_30)
        }
      val configs =
        localSession
          .getSupportedCameraConfigs(filter)
          .ifEmpty { localSession.getSupportedCameraConfigs(CameraConfigFilter(localSession)) }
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

  /**
   * A resume resets the warm-up timer and depth quality, so depth can report warming for up to
   * DEPTH_WARMUP_WINDOW_MS after each resume. A resume failure is reported as SESSION_RECOVERABLE.
   */
  private fun resumeSessionOnGlThread() {
    val localSession = session ?: return
    if (sessionResumed) {
      return
    }

    try {
      localSession.resume()
      sessionResumed = true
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

  /**
   * sessionResumed is cleared in finally, so frame processing also stops when pause throws.
   */
  private fun pauseSessionOnGlThread() {
    try {
      session?.pause()
    } catch (error: Exception) {
      Log.w("ORISCENE_AR", "ARCore pause failed", error)
    } finally {
      sessionResumed = false
    }
  }

  /**
   * Pauses and closes the session, then resets frame, display and timing state so a later session
   * starts clean. The mesh is checkpointed before the world is cleared, and the GL renderers are
   * released last.
   */
  private fun closeSessionOnGlThread() {
    pauseSessionOnGlThread()
    session?.close()
    session = null
    cameraReadySent = false
    appliedDisplayGeometry = null
    lastProcessedFrameTimestampNs = 0L
    performance.reset()
    meshSession.checkpoint("VIEW_DESTROYED")
    clearWorldGeometry("VIEW_DESTROYED")
    overlayPointCloudVertices = FloatArray(0)
    lastPointOverlayRefreshElapsedMs = 0L
    pointCloudOverlayRenderer?.clear()
    pointCloudOverlayRenderer = null
    meshRenderer?.release()
    meshRenderer = null
  }

  /**
   * Reveal state is reset outside the lock. Fusion, mesh and decision state are reset under
   * geometryLock, the lock processGeometryJob holds while updating fusion. Renderers are cleared
   * afterwards, so callers run this on the GL thread.
   */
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
    synchronized(geometryLock) {
      surfaceFusion.reset()
      worldMesh.reset()
      meshSession.clearReloadGate()
      lastCurrentFrameGrid = null
      lastMeshSnapshot = worldMesh.snapshot()
      lastRenderMode = "NONE"
      lastGeometryDecision = GeometrySourceSelector.decide(
        tracking = false,
        depthUsable = false,
        pointCloudUsable = false,
        geometryExists = false,
      )
      // The style returned by the pipeline reset is published as the style for the empty state.
      publishedQualityStyle.set(evidenceQualityPipeline.reset())
    }
    meshRenderer?.clear()
    meshRenderer?.setQualityStyle(publishedQualityStyle.get())
    overlayPointCloudVertices = FloatArray(0)
    lastPointOverlayRefreshElapsedMs = 0L
    pointCloudOverlayRenderer?.clear()
  }

  /**
   * Called by worldMesh when it evicts tiles.
   */
  private fun onWorldMeshTilesEvicted(payloads: List<WorldMeshTilePayload>) {
    meshSession.persistEvicted(payloads)
  }

  private fun applyMeshReloadOnGlThread(reason: String) {
    // Returns when maybeReload gives null. Otherwise the restored snapshot replaces the overlay
    // with a last-good render mode and is pushed to the renderer.
    val restored = meshSession.maybeReload(reason) ?: return
    synchronized(geometryLock) {
      lastMeshSnapshot = restored
      lastRenderMode = renderModeForSnapshot(restored, preferLastGood = true)
      meshGpuDirty = true
    }
    meshRenderer?.update(lastMeshSnapshot)
  }

  private fun refreshPointCloudOverlayOnGlThread(frame: Frame, camera: Camera) {
    // While not tracking, both sources are empty, which clears the overlay. ARCore points are the
    // primary merge input, and lastPointCloudCount counts only those points, before merging.
    val tracking = camera.trackingState == TrackingState.TRACKING
    val arCorePoints = if (tracking) acquirePointCloudPoints(frame) else emptyList()
    val depthOrFallbackPoints = if (tracking) publishedWorldPoints.get() else emptyList()
    val points =
      mergeObservedOverlayPoints(
        primary = arCorePoints,
        secondary = depthOrFallbackPoints,
        maxPoints = MAX_DISPLAY_WORLD_POINTS,
      )
    lastPointCloudCount = arCorePoints.size
    overlayPointCloudVertices = buildArCorePointCloudOverlayVertices(points)
    pointCloudOverlayRenderer?.update(overlayPointCloudVertices)
  }

  /**
   * Two guards apply: a stop other than a rotation needs a promise, and a rotation needs a
   * recording file. After them, promise is non-null whenever the trigger is not CHUNK_ROTATE,
   * which promise!! below relies on. Chunk state is copied into locals before the fields are
   * reset, and the finalize thread works only on those copies.
   */
  private fun stopRecordingOnGlThread(trigger: CaptureStopTrigger) {
    val promise = recordPromise
    if (promise == null && trigger != CaptureStopTrigger.CHUNK_ROTATE) return
    if (recordingFile == null && trigger == CaptureStopTrigger.CHUNK_ROTATE) return
    val file = recordingFile
    val evidenceWriter = arEvidenceWriter
    val journalId = journalSessionId
    val logicalSegment = journalSegmentIndex
    val chunkIndex = physicalChunkIndex
    chunkRecordingStopElapsedRealtimeNs = SystemClock.elapsedRealtimeNanos()
    val cameraFirstNs = chunkFirstCameraTimestampNs
    val cameraLastNs = chunkLastCameraTimestampNs
    val cameraFrames = chunkCameraFrameCount
    val cameraRegressions = chunkCameraTimestampRegressionCount
    val startElapsedNs = chunkRecordingStartElapsedRealtimeNs
    val stopElapsedNs = chunkRecordingStopElapsedRealtimeNs
    // A rotation keeps the runtime phase as recording; any other stop enters finalizing.
    if (trigger != CaptureStopTrigger.CHUNK_ROTATE) {
      CaptureRuntimeState.beginFinalizing()
    }
    // The STOPPING journal entry is written before the session stops recording.
    if (journalId != null) {
      CapturePendingJournal.write(
        filesDir = context.filesDir,
        sessionId = journalId,
        segmentIndex = logicalSegment,
        chunkIndex = chunkIndex,
        state = CaptureJournalState.STOPPING,
        videoPath = file?.absolutePath,
      )
    }
    try {
      val activeSession = session
      // Only a session reporting OK is told to stop. Errors are logged and the stop continues.
      if (activeSession?.getRecordingStatus() == RecordingStatus.OK) {
        activeSession.stopRecording()
      }
    } catch (error: Exception) {
      Log.w("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=RECORD_STOP_SESSION_WARN", error)
    }
    // A rotation keeps the promise for the next chunk. The file and writer are always released,
    // which ends timeline counting in onDrawFrame.
    if (trigger != CaptureStopTrigger.CHUNK_ROTATE) recordPromise = null
    recordingFile = null
    arEvidenceWriter = null
    Log.i(
      "ORISCENE_CAPTURE",
      "ORISCENE_CAPTURE action=CHUNK_STOPPED chunkIndex=$chunkIndex logicalSegmentIndex=$logicalSegment trigger=${trigger.name}",
    )
    // Finalizing runs on a new thread because it waits for the file to close, sleeps between
    // inspections and, for rotations, waits on the GL thread for the restart.
    Thread(
      {
        if (trigger == CaptureStopTrigger.CHUNK_ROTATE) {
          rotatePhysicalChunkOffGlThread(
            file = file,
            evidenceWriter = evidenceWriter,
            sessionId = journalId,
            segmentIndex = logicalSegment,
            chunkIndex = chunkIndex,
            recordingStartElapsedRealtimeNs = startElapsedNs,
            recordingStopElapsedRealtimeNs = stopElapsedNs,
            firstCameraTimestampNs = cameraFirstNs,
            lastCameraTimestampNs = cameraLastNs,
            cameraFrameCount = cameraFrames,
            cameraTimestampRegressionCount = cameraRegressions,
          )
        } else {
          finalizeRecordingEvidence(
            promise = promise!!,
            file = file,
            evidenceWriter = evidenceWriter,
            trigger = trigger,
            sessionId = journalId,
            segmentIndex = logicalSegment,
            chunkIndex = chunkIndex,
            recordingStartElapsedRealtimeNs = startElapsedNs,
            recordingStopElapsedRealtimeNs = stopElapsedNs,
            firstCameraTimestampNs = cameraFirstNs,
            lastCameraTimestampNs = cameraLastNs,
            cameraFrameCount = cameraFrames,
            cameraTimestampRegressionCount = cameraRegressions,
          )
        }
      },
      "oriscene-capture-finalize",
    ).start()
  }

  /**
   * Example: if chunkDurationMs() is 60 000 and the maximum is 1800 s, a reset posts the rotation
   * at +60 s and the automatic stop at +1800 s. After a rotation, only the +60 s timer is
   * reposted.
   */
  private fun scheduleRecordingTimers(resetLogicalMax: Boolean) {
    mainHandler.removeCallbacks(chunkRotateRunnable)
    mainHandler.postDelayed(chunkRotateRunnable, CaptureVideoChunkConfig.chunkDurationMs())
    if (resetLogicalMax) {
      mainHandler.removeCallbacks(automaticStop)
      mainHandler.postDelayed(automaticStop, logicalMaxDurationSeconds * 1_000L)
    }
  }

  /**
   * Throws without a session or while it is paused. The file gets a random name in
   * cacheDir/oriscene-ar, and auto stop on pause is off, so pausing ARCore does not end the
   * recording by itself.
   */
  @Throws(RecordingFailedException::class, FileNotFoundException::class)
  private fun beginMp4RecordingOnGlThread(resetWorldGate: Boolean) {
    val activeSession = session ?: throw IllegalStateException("AR session is not ready.")
    if (!sessionResumed) throw IllegalStateException("AR session is paused.")
    val directory = File(context.cacheDir, "oriscene-ar").apply { mkdirs() }
    val file = File(directory, "capture-${UUID.randomUUID()}.mp4")
    val configuration =
      RecordingConfig(activeSession)
        .setMp4DatasetUri(Uri.fromFile(file))
        .setAutoStopOnPause(false)
        .setRecordingRotation(recordingRotationDegrees(displayRotation()))
    // The request time is taken before the anchors that bracket startRecording.
    chunkRecordingRequestElapsedRealtimeNs = SystemClock.elapsedRealtimeNanos()
    val startElapsedBefore = SystemClock.elapsedRealtimeNanos()
    val startUptimeBefore = System.nanoTime()
    val startUtcBefore = System.currentTimeMillis()
    activeSession.startRecording(configuration)
    val startElapsedAfter = SystemClock.elapsedRealtimeNanos()
    recordingFile = file
    // The start anchor is the midpoint of the startRecording call; its duration is the uncertainty.
    chunkRecordingStartElapsedRealtimeNs =
      startElapsedBefore + ((startElapsedAfter - startElapsedBefore) / 2L)
    chunkRecordingStartUptimeNs = startUptimeBefore
    chunkRecordingStartUtcMs = startUtcBefore
    // Example: readings of 1 000 000 ns before and 1 400 000 ns after give a start of 1 200 000 ns
    // and an uncertainty of 400 000 ns.
    chunkRecordingStartAnchorUncertaintyNs = (startElapsedAfter - startElapsedBefore).coerceAtLeast(0L)
    chunkRecordingStartEvidence[physicalChunkIndex] =
      ChunkRecordingStartEvidence(
        requestElapsedRealtimeNs = chunkRecordingRequestElapsedRealtimeNs,
        startElapsedRealtimeNs = chunkRecordingStartElapsedRealtimeNs,
        startUptimeNs = chunkRecordingStartUptimeNs,
        startUtcMs = chunkRecordingStartUtcMs,
        anchorUncertaintyNs = chunkRecordingStartAnchorUncertaintyNs,
      )
    // Timeline counters start from zero for the new chunk; the previous chunk's values were copied
    // at stop.
    chunkRecordingStopElapsedRealtimeNs = 0L
    chunkFirstCameraTimestampNs = 0L
    chunkLastCameraTimestampNs = 0L
    chunkCameraFrameCount = 0L
    chunkCameraTimestampRegressionCount = 0L
    // Only a new logical recording resets counters, the pose gate and boundary state. Rotations
    // keep them, so gaps between chunks can be measured.
    if (resetWorldGate) {
      runtimeCounters.reset()
      poseGate.reset()
      geometryQueue.clear()
      previousChunkLastCameraTimestampNs = 0L
      previousChunkStopElapsedRealtimeNs = 0L
    }
    CaptureRuntimeState.setPhase(CaptureRuntimePhase.RECORDING)
    if (!lastDepthUsable) {
      Log.w(
        "ORISCENE_CAPTURE",
        "ORISCENE_CAPTURE action=RECORD_START_DEPTH_WARNING depthUsable=false geometrySource=${lastGeometryDecision.source.wireValue} note=video_continues_without_ready_depth",
      )
    }
    // The sidecar sits next to the MP4 with the same base name, which the finalize paths also use
    // as a fallback location.
    val arFile = File(directory, "${file.nameWithoutExtension}.ar.ndjson")
    arEvidenceWriter = ArEvidenceWriter(arFile)
    // The RECORDING journal entry is written only when a session id is bound.
    journalSessionId?.let { journalId ->
      CapturePendingJournal.write(
        filesDir = context.filesDir,
        sessionId = journalId,
        segmentIndex = journalSegmentIndex,
        chunkIndex = physicalChunkIndex,
        state = CaptureJournalState.RECORDING,
        videoPath = file.absolutePath,
        arEvidencePath = arFile.absolutePath,
        recordingRequestElapsedRealtimeNs = chunkRecordingRequestElapsedRealtimeNs.toString(),
        recordingStartElapsedRealtimeNs = chunkRecordingStartElapsedRealtimeNs.toString(),
        recordingStartUptimeNs = chunkRecordingStartUptimeNs.toString(),
        recordingStartUtcMs = chunkRecordingStartUtcMs,
        recordingStartAnchorUncertaintyNs = chunkRecordingStartAnchorUncertaintyNs.toString(),
      )
    }
  }

  private fun emitPhysicalChunkClosed(
    video: File?,
    chunkIndex: Int,
    segmentIndex: Int,
    sessionId: String,
  ) {
    // Missing or empty files are skipped. requireLiveSession is false, so the event still goes out
    // while ARCore is paused.
    if (video == null || !video.exists() || video.length() <= 0L) return
    val payload =
      mapOf<String, Any>(
        "uri" to PhysicalChunkStopPayload.fileUri(video),
        "chunkIndex" to chunkIndex,
        "logicalSegmentIndex" to segmentIndex,
        "sessionId" to sessionId,
        "sizeBytes" to video.length(),
        "durable" to true,
      )
    emitBridgeEvent(requireLiveSession = false) { onPhysicalChunkClosed(payload) }
  }

    /**
     * Runs on the finalize thread for a rotation. It records the boundary gap, waits for the old
     * MP4 to close, promotes it and advances the chunk index, then restarts recording on the GL
     * thread with a 2 s wait. Only after that does it inspect and package the old chunk, while the
     * new one records; beginRotateInspect and endRotateInspect bracket the inspection so a final
     * stop can wait for it.
     */
    private fun rotatePhysicalChunkOffGlThread(
        file: File?,
        evidenceWriter: ArEvidenceWriter?,
        sessionId: String?,
        segmentIndex: Int,
        chunkIndex: Int,
        recordingStartElapsedRealtimeNs: Long,
        recordingStopElapsedRealtimeNs: Long,
        firstCameraTimestampNs: Long,
        lastCameraTimestampNs: Long,
        cameraFrameCount: Long,
        cameraTimestampRegressionCount: Long,
    ) {
        var recordingFile: File? = file
        var evidenceSampleCount = 0
        var arPath: String? = null
        // The host gap is this chunk's start minus the previous chunk's stop, clamped at zero. The
        // camera gap is this chunk's first frame minus the previous chunk's last frame and is not
        // clamped. Example: 5 040 000 000 minus 5 000 000 000 gives a 40 ms camera gap, which is
        // preferred over the host gap.
        val rotateBoundaryGap = if (previousChunkStopElapsedRealtimeNs > 0L && recordingStartElapsedRealtimeNs > 0L) {
            (recordingStartElapsedRealtimeNs - previousChunkStopElapsedRealtimeNs).coerceAtLeast(0L)
        } else {
            0L
        }
        val boundaryGapFromCamera = if (previousChunkLastCameraTimestampNs > 0L && firstCameraTimestampNs > 0L) {
            firstCameraTimestampNs - previousChunkLastCameraTimestampNs
        } else {
            null
        }
        var rotateBoundaryGapNs: Long? =
            boundaryGapFromCamera ?: if (previousChunkStopElapsedRealtimeNs > 0L) rotateBoundaryGap else null
        // The status names which estimate was used, camera timeline first.
        val rotateBoundaryGapStatus = when {
            boundaryGapFromCamera != null -> "ESTIMATED_CAMERA_TIMELINE"
            previousChunkStopElapsedRealtimeNs > 0L && recordingStartElapsedRealtimeNs > 0L ->
                "HOST_MONOTONIC_BOUNDARY"
            else -> "UNAVAILABLE"
        }
        Log.i(
            "ORISCENE_CAPTURE",
            "ORISCENE_CAPTURE action=CHUNK_BOUNDARY chunkIndex=$chunkIndex " +
                "logicalSegmentIndex=$segmentIndex gapNs=${rotateBoundaryGapNs ?: "null"} " +
                "gapStatus=$rotateBoundaryGapStatus",
        )

        // ── 반드시 재시작 전 ─────────────────────────────────────────────
        // 녹화 파일이 닫히길 기다리고 durable video로 승격한다.
        // 성공하면 다음 physical chunk index로 넘어간다.
        try {
            // A missing or empty file fails the close step and goes to the catch branch below.
            if (recordingFile == null || !recordingFile.exists() || recordingFile.length() <= 0L) {
                throw IllegalStateException("ARCore recording did not create a video file.")
            }
            awaitClosedRecordingFile(recordingFile)

            // ── Fence: open chunk durability only. Do not verify before rotate. ─────
            if (sessionId != null) {
                val promotedVideo = DurablePendingCommit.promoteVideoOnly(
                    context.filesDir,
                    sessionId,
                    segmentIndex,
                    chunkIndex,
                    recordingFile,
                )
                recordingFile = promotedVideo
                Log.i(
                    "ORISCENE_CAPTURE",
                    "ORISCENE_CAPTURE action=CHUNK_DURABLE chunkIndex=$chunkIndex " +
                        "logicalSegmentIndex=$segmentIndex",
                )
                emitPhysicalChunkClosed(promotedVideo, chunkIndex, segmentIndex, sessionId)
            }
            // The index is advanced before the restart, so the next chunk records under the new
            // index.
            physicalChunkIndex = CaptureChunkBoundary.nextPhysicalChunkIndex(chunkIndex)
            // This chunk's end becomes the reference for the next boundary gap.
            previousChunkLastCameraTimestampNs = lastCameraTimestampNs
            previousChunkStopElapsedRealtimeNs = recordingStopElapsedRealtimeNs
        } catch (e: Exception) {
            Log.e("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=CHUNK_ROTATE_FAILED", e)
            // After destroy or a final stop, no next chunk is started.
            if (destroyed || recordPromise == null) return
            // 실패해도 파일이 남아 있으면 index를 넘기고 다음 chunk 녹화를 이어간다.
            if (recordingFile == null || !recordingFile.exists()) return
            // Advances only if the success path did not already, so the index moves once per
            // chunk.
            if (physicalChunkIndex <= chunkIndex) {
                physicalChunkIndex = CaptureChunkBoundary.nextPhysicalChunkIndex(chunkIndex)
            }
        }

        if (destroyed || recordPromise == null) return
        // ── Fence: next recording starts immediately after close decision ──
        val restartLatch = CountDownLatch(1)
        // The GL-thread lambda writes the error here. The latch countDown/await pair makes the
        // written value visible to this thread.
        var restartError: Throwable? = null
        // startRecording must run on the GL thread, where beginMp4RecordingOnGlThread is called.
        glView.queueEvent {
            try {
                if (destroyed || recordPromise == null) return@queueEvent
                startRecording(
                    segmentIndex = segmentIndex,
                    chunkIndex = physicalChunkIndex,
                )
            } catch (e: Exception) {
                restartError = e
            } finally {
                restartLatch.countDown()
            }
        }
        // The wait is bounded at 2 s. On timeout the logical recording is failed and the promise
        // rejected, even if the GL work runs later.
        val restartCompleted = restartLatch.await(2, TimeUnit.SECONDS)
        if (!restartCompleted) {
            Log.e("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=CHUNK_ROTATE_TIMEOUT")
            val pendingPromise = recordPromise
            recordPromise = null
            CaptureRuntimeState.markIdle()
            pendingPromise?.reject(
                "AR_CHUNK_ROTATE_TIMEOUT",
                "Next chunk recording restart timed out after 2s",
                null,
            )
            return
        }
        // A restart that failed twice has already rejected the promise, so the old chunk is not
        // inspected.
        if (restartError != null) return

        val rotateVideoFile = recordingFile ?: return
        // Counted before inspection; endRotateInspect in the finally always balances it.
        beginRotateInspect()

        // ── Inspect + package the closed chunk ──
        try {
            // Closing the writer returns its sample count. The sidecar is found from the writer's
            // URI or, without a writer, next to the original file.
            evidenceSampleCount = evidenceWriter?.close() ?: evidenceSampleCount
            val evidenceUri = evidenceWriter?.uri()
            val evidenceFile = evidenceUri
                ?.removePrefix("file://")
                ?.let(::File)
                ?: file?.parentFile?.let { File(it, file.nameWithoutExtension + ".ar.ndjson").takeIf { f -> f.exists() } }

            // With a session id, the sidecar is promoted next to the durable video. A failure
            // there is logged and leaves arPath null while the chunk is still inspected.
            if (sessionId != null) {
                try {
                    arPath = DurablePendingCommit.promoteArSidecar(
                        context.filesDir,
                        sessionId,
                        segmentIndex,
                        chunkIndex,
                        evidenceFile,
                        rotateVideoFile,
                    )?.absolutePath
                } catch (promoteArError: Exception) {
                    Log.e(
                        "ORISCENE_CAPTURE",
                        "ORISCENE_CAPTURE action=CHUNK_AR_PROMOTE_FAILED",
                        promoteArError,
                    )
                }
            } else {
                arPath = evidenceFile?.absolutePath
            }

            // INSPECTING is journaled before the video is checked.
            if (sessionId != null) {
                CapturePendingJournal.write(
                    filesDir = context.filesDir,
                    sessionId = sessionId,
                    chunkIndex = chunkIndex,
                    segmentIndex = segmentIndex,
                    state = CaptureJournalState.INSPECTING,
                    videoPath = rotateVideoFile.absolutePath,
                    arEvidencePath = arPath,
                    gapNs = rotateBoundaryGapNs?.toString(),
                    gapStatus = rotateBoundaryGapStatus,
                )
            }

            // Inspect the closed video before marking it verified.
            val inspection = inspectVideoEvidenceFile(rotateVideoFile)
            // Start evidence is looked up by the old chunk index; zero or missing values become
            // null in the journal.
            val startEvidence = chunkRecordingStartEvidence[chunkIndex]
            val requestedCameraStartElapsedRealtimeNs = startEvidence?.requestElapsedRealtimeNs
                ?.toString()
            val videoStartElapsedRealtimeNs = recordingStartElapsedRealtimeNs
                .takeIf { it > 0L }
                ?.toString()
            val wallClockAnchorUptimeNs = startEvidence?.startUptimeNs
                ?.toString()
            val wallClockAnchorUtcMs = startEvidence?.startUtcMs
            val wallClockAnchorUncertaintyNs = startEvidence?.anchorUncertaintyNs
                ?.toString()
            val recordingStopElapsedRealtimeNsValue = recordingStopElapsedRealtimeNs
                .takeIf { it > 0L }
                ?.toString()
            val firstCameraTimestampNsValue = firstCameraTimestampNs
                .takeIf { it > 0L }
                ?.toString()
            val lastCameraTimestampNsValue = lastCameraTimestampNs
                .takeIf { it > 0L }
                ?.toString()
            val cameraFrameCountValue = cameraFrameCount.toString()
            val cameraTimestampRegressionCountValue = cameraTimestampRegressionCount.toString()
            val videoFirstPtsUsValue = inspection.firstPtsUs?.toString()
            val videoLastPtsUsValue = inspection.lastPtsUs?.toString()
            val videoSampleCountValue = inspection.sampleCount.toString()
            val videoPtsRegressionCountValue = inspection.ptsRegressionCount.toString()
            val videoDurationUsValue = inspection.durationUs?.toString()

            // A verified chunk is journaled with full timing and added to completedPhysicalChunks
            // as VERIFIED and not excluded from auto 3D.
            if (inspection.ok) {
                if (sessionId != null) {
                    CapturePendingJournal.write(
                        filesDir = context.filesDir,
                        sessionId = sessionId,
                        chunkIndex = chunkIndex,
                        segmentIndex = segmentIndex,
                        state = CaptureJournalState.VERIFIED,
                        videoPath = rotateVideoFile.absolutePath,
                        arEvidencePath = arPath,
                        stopOutcome = CaptureStopOutcome.successFor(CaptureStopTrigger.CHUNK_ROTATE).wireValue,
                        gapNs = rotateBoundaryGapNs?.toString(),
                        gapStatus = rotateBoundaryGapStatus,
                        recordingRequestElapsedRealtimeNs = requestedCameraStartElapsedRealtimeNs,
                        recordingStartElapsedRealtimeNs = videoStartElapsedRealtimeNs,
                        recordingStartUptimeNs = wallClockAnchorUptimeNs,
                        recordingStartUtcMs = wallClockAnchorUtcMs,
                        recordingStartAnchorUncertaintyNs = wallClockAnchorUncertaintyNs,
                        recordingStopElapsedRealtimeNs = recordingStopElapsedRealtimeNsValue,
                        firstCameraTimestampNs = firstCameraTimestampNsValue,
                        lastCameraTimestampNs = lastCameraTimestampNsValue,
                        cameraFrameCount = cameraFrameCountValue,
                        cameraTimestampRegressionCount = cameraTimestampRegressionCountValue,
                        firstPtsUs = videoFirstPtsUsValue,
                        lastPtsUs = videoLastPtsUsValue,
                        videoSampleCount = videoSampleCountValue,
                        videoPtsRegressionCount = videoPtsRegressionCountValue,
                        durationUs = videoDurationUsValue,
                    )
                }
                completedPhysicalChunks.add(
                    PhysicalChunkStopPayload
                        .withVerification(
                            buildPhysicalChunkPayload(
                                durableVideo = rotateVideoFile,
                                durableArPath = arPath,
                                evidenceSampleCount = evidenceSampleCount,
                                chunkIndex = chunkIndex,
                                segmentIndex = segmentIndex,
                                stopOutcome = CaptureStopOutcome.successFor(CaptureStopTrigger.CHUNK_ROTATE).wireValue,
                                inspection = inspection,
                                recordingStartElapsedRealtimeNs = recordingStartElapsedRealtimeNs,
                                recordingStopElapsedRealtimeNs = recordingStopElapsedRealtimeNs,
                                firstCameraTimestampNs = firstCameraTimestampNs,
                                lastCameraTimestampNs = lastCameraTimestampNs,
                                cameraFrameCount = cameraFrameCount,
                                cameraTimestampRegressionCount = cameraTimestampRegressionCount,
                                gapNs = rotateBoundaryGapNs,
                                gapStatus = rotateBoundaryGapStatus,
                            ),
                            "VERIFIED",
                            false,
                        ),
                )
                Log.i(
                    "ORISCENE_CAPTURE",
                    "ORISCENE_CAPTURE action=CHUNK_VERIFIED chunkIndex=$chunkIndex " +
                        "logicalSegmentIndex=$segmentIndex videoDurationUs=${inspection.durationUs}",
                )
            } else {
                // Mid-capture corruption is journaled as corrupt; any other failure as
                // recoverable. Both are still packaged, with status and exclusion derived from
                // that journal state.
                val unverifiedState = if (inspection.midCaptureCorrupt) {
                    CaptureJournalState.CORRUPT_CONFIRMED
                } else {
                    CaptureJournalState.UNVERIFIED_RECOVERABLE
                }
                if (sessionId != null) {
                    CapturePendingJournal.write(
                        filesDir = context.filesDir,
                        sessionId = sessionId,
                        chunkIndex = chunkIndex,
                        segmentIndex = segmentIndex,
                        state = unverifiedState,
                        videoPath = rotateVideoFile.absolutePath,
                        arEvidencePath = arPath,
                        stopOutcome = inspection.errorCode ?: "VIDEO_UNVERIFIED",
                        gapNs = rotateBoundaryGapNs?.toString(),
                        gapStatus = rotateBoundaryGapStatus,
                        recordingRequestElapsedRealtimeNs = requestedCameraStartElapsedRealtimeNs,
                        recordingStartElapsedRealtimeNs = videoStartElapsedRealtimeNs,
                        recordingStartUptimeNs = wallClockAnchorUptimeNs,
                        recordingStartUtcMs = wallClockAnchorUtcMs,
                        recordingStartAnchorUncertaintyNs = wallClockAnchorUncertaintyNs,
                        recordingStopElapsedRealtimeNs = recordingStopElapsedRealtimeNsValue,
                        firstCameraTimestampNs = firstCameraTimestampNsValue,
                        lastCameraTimestampNs = lastCameraTimestampNsValue,
                        cameraFrameCount = cameraFrameCountValue,
                        cameraTimestampRegressionCount = cameraTimestampRegressionCountValue,
                        firstPtsUs = videoFirstPtsUsValue,
                        lastPtsUs = videoLastPtsUsValue,
                        videoSampleCount = videoSampleCountValue,
                        videoPtsRegressionCount = videoPtsRegressionCountValue,
                        durationUs = videoDurationUsValue,
                    )
                }
                val (verificationStatus, excludeFromAuto3d) =
                    PhysicalChunkStopPayload.verificationForJournalState(unverifiedState)
                completedPhysicalChunks.add(
                    PhysicalChunkStopPayload
                        .withVerification(
                            buildPhysicalChunkPayload(
                                durableVideo = rotateVideoFile,
                                durableArPath = arPath,
                                evidenceSampleCount = evidenceSampleCount,
                                chunkIndex = chunkIndex,
                                segmentIndex = segmentIndex,
                                stopOutcome = inspection.errorCode ?: "VIDEO_UNVERIFIED",
                                inspection = inspection,
                                recordingStartElapsedRealtimeNs = recordingStartElapsedRealtimeNs,
                                recordingStopElapsedRealtimeNs = recordingStopElapsedRealtimeNs,
                                firstCameraTimestampNs = firstCameraTimestampNs,
                                lastCameraTimestampNs = lastCameraTimestampNs,
                                cameraFrameCount = cameraFrameCount,
                                cameraTimestampRegressionCount = cameraTimestampRegressionCount,
                                gapNs = rotateBoundaryGapNs,
                                gapStatus = rotateBoundaryGapStatus,
                            ),
                            verificationStatus,
                            excludeFromAuto3d,
                        ),
                )
                Log.w(
                    "ORISCENE_CAPTURE",
                    "ORISCENE_CAPTURE action=CHUNK_UNVERIFIED chunkIndex=$chunkIndex " +
                        "state=${unverifiedState.wireValue} error=${inspection.errorCode} packaged=true " +
                        "excludeFromAuto3d=$excludeFromAuto3d",
                )
            }
        } catch (e: Exception) {
            // If inspection throws, a non-empty video is kept as an unverified recoverable
            // soft-stop entry; a missing or empty video is left out of the list.
            Log.e("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=CHUNK_INSPECT_FAILED", e)
            if (rotateVideoFile.exists() && rotateVideoFile.length() > 0L) {
                if (sessionId != null) {
                    CapturePendingJournal.write(
                        filesDir = context.filesDir,
                        sessionId = sessionId,
                        chunkIndex = chunkIndex,
                        segmentIndex = segmentIndex,
                        state = CaptureJournalState.UNVERIFIED_RECOVERABLE,
                        videoPath = rotateVideoFile.absolutePath,
                        arEvidencePath = arPath,
                        stopOutcome = e.message ?: "CHUNK_INSPECT_FAILED",
                        gapNs = rotateBoundaryGapNs?.toString(),
                        gapStatus = rotateBoundaryGapStatus,
                    )
                }
                completedPhysicalChunks.add(
                    PhysicalChunkStopPayload.softStopCurrentChunk(
                        keepFile = rotateVideoFile,
                        chunkIndex = chunkIndex,
                        segmentIndex = segmentIndex,
                        stopOutcome = e.message ?: "CHUNK_INSPECT_FAILED",
                        arDataUri = arPath?.let { "file://$it" },
                        arSampleCount = evidenceSampleCount,
                        verificationStatus = "UNVERIFIED_RECOVERABLE",
                        finalizeWarning = e.message,
                    ),
                )
            }
        } finally {
            endRotateInspect()
        }
    }

    /**
     * Starts the next physical chunk on the GL thread, with one retry after capture recovery; if
     * both fail the record promise is rejected and the failure is thrown to the caller.
     * beginMp4RecordingOnGlThread records under physicalChunkIndex, which the caller has already
     * advanced to chunkIndex.
     */
    private fun startRecording(segmentIndex: Int, chunkIndex: Int) {
        // A fresh latch is passed because this call already runs inside the caller's latched GL
        // block; the latch here is only counted down.
        val restartError = Ref.ObjectRef<Exception?>()
        rotatePhysicalChunkOffGlThreadLatched(restartError, this, CountDownLatch(1), segmentIndex)
        restartError.element?.let { throw IllegalStateException("Chunk $chunkIndex did not start", it) }
    }

    /**
     * Waits until the stopped MP4 has a non-zero size that no longer changes between two looks
     * 100 ms apart; throws when that does not happen within 5 s.
     */
    private fun awaitClosedRecordingFile(file: File) {
        // lastLength starts at -1, so the first look never returns. Example: lengths 0, 4096,
        // 8192, 8192 return on the fourth look, about 300 ms in; a file still growing after 5 s
        // throws.
        val deadlineNs = System.nanoTime() + 5_000_000_000L
        var lastLength = -1L
        while (true) {
            val length = file.length()
            if (length > 0L && length == lastLength) return
            if (System.nanoTime() >= deadlineNs) {
                throw IllegalStateException("ARCore recording file did not close: ${file.name}")
            }
            lastLength = length
            Thread.sleep(100L)
        }
    }

    /**
     * Inspects the stopped video up to three times, 200 ms apart, while the inspection fails, as
     * the file may still be finishing when the first look comes.
     */
    private fun inspectAfterStopWithRetry(inspect: () -> VideoEvidenceInspection): VideoEvidenceInspection {
        // At most three looks with two 200 ms sleeps; the first ok result ends the loop.
        var inspection = inspect()
        var attempts = 1
        while (!inspection.ok && attempts < 3) {
            Thread.sleep(200L)
            inspection = inspect()
            attempts++
        }
        return inspection
    }

    private fun beginRotateInspect() {
        synchronized(rotateInspectGate) {
            rotateInspectPending.incrementAndGet()
        }
    }

    private fun endRotateInspect() {
        synchronized(rotateInspectGate) {
            // Clamped at zero, so an extra end cannot push the count below zero.
            rotateInspectPending.updateAndGet { value -> (value - 1).coerceAtLeast(0) }
            rotateInspectGate.notifyAll()
        }
    }

    /**
     * Blocks until all pending rotate inspections have ended or the timeout elapses.
     */
    private fun awaitRotateInspectBarrier(timeoutMs: Long = 20_000L) {
        // wait() releases the monitor while sleeping, and the loop rechecks the count after each
        // wake. On interrupt the flag is restored and waiting stops.
        synchronized(rotateInspectGate) {
            val deadline = SystemClock.elapsedRealtime() + timeoutMs
            while (rotateInspectPending.get() > 0) {
                val remain = deadline - SystemClock.elapsedRealtime()
                if (remain <= 0L) {
                    Log.w("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=ROTATE_INSPECT_BARRIER_TIMEOUT pending=${rotateInspectPending.get()}")
                    break
                }
                try {
                    rotateInspectGate.wait(remain)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    break
                }
            }
        }
    }

    private fun snapshotPhysicalChunksForStop(
        currentChunk: Map<String, Any?>?,
        sessionId: String?,
        segmentIndex: Int,
    ): List<Map<String, Any?>> {
        // Waits for rotation inspections, then merges the completed chunks with the current one.
        // The journal is used instead when the merge is empty or when the journal rebuilds more
        // chunks. Example: a merge of three and a journal rebuild of four switch to the journal,
        // merged with the current chunk.
        awaitRotateInspectBarrier()
        var merged = PhysicalChunkStopPayload.mergeCompletedWithCurrent(
            ArrayList(completedPhysicalChunks),
            currentChunk,
        )
        if (sessionId != null && merged.isEmpty()) {
            val journalEntries = CapturePendingJournal.listForSegment(context.filesDir, sessionId, segmentIndex)
            val fromJournal = PhysicalChunkStopPayload.rebuildFromJournalEntries(journalEntries)
            if (fromJournal.isNotEmpty()) {
                merged = PhysicalChunkStopPayload.mergeCompletedWithCurrent(fromJournal, currentChunk)
                Log.i("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=PHYSICAL_CHUNKS_FROM_JOURNAL count=${merged.size}")
            }
        } else if (sessionId != null) {
            val journalEntries = CapturePendingJournal.listForSegment(context.filesDir, sessionId, segmentIndex)
            val fromJournal = PhysicalChunkStopPayload.rebuildFromJournalEntries(journalEntries)
            if (fromJournal.size > merged.size) {
                merged = PhysicalChunkStopPayload.mergeCompletedWithCurrent(fromJournal, currentChunk)
                Log.i("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=PHYSICAL_CHUNKS_JOURNAL_MERGE count=${merged.size}")
            }
        }
        return merged
    }

    private fun finalizeRecordingEvidence(
        promise: Promise,
        file: File?,
        evidenceWriter: ArEvidenceWriter?,
        trigger: CaptureStopTrigger,
        sessionId: String?,
        segmentIndex: Int,
        chunkIndex: Int,
        recordingStartElapsedRealtimeNs: Long,
        recordingStopElapsedRealtimeNs: Long,
        firstCameraTimestampNs: Long,
        lastCameraTimestampNs: Long,
        cameraFrameCount: Long,
        cameraTimestampRegressionCount: Long,
    ) {
        // commitChunkEvidence settles the promise itself, and a null result means it already did.
        // The logged chunk count adds the current chunk to the rotated ones. An exception escaping
        // commit marks idle and rejects here.
        try {
            val commitOut = commitChunkEvidence(
                file,
                evidenceWriter,
                sessionId,
                segmentIndex,
                chunkIndex,
                trigger,
                resolvePromise = true,
                promise,
                recordingStartElapsedRealtimeNs = recordingStartElapsedRealtimeNs,
                recordingStopElapsedRealtimeNs = recordingStopElapsedRealtimeNs,
                firstCameraTimestampNs = firstCameraTimestampNs,
                lastCameraTimestampNs = lastCameraTimestampNs,
                cameraFrameCount = cameraFrameCount,
                cameraTimestampRegressionCount = cameraTimestampRegressionCount,
            ) ?: return
            val stopOutcome = commitOut["stopOutcome"]
            val chunkCount = completedPhysicalChunks.size + 1
            Log.i("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=RECORD_STOP outcome=$stopOutcome chunks=$chunkCount")
        } catch (error: Exception) {
            CaptureRuntimeState.markIdle()
            promise.reject("AR_RECORDING_FINALIZE_FAILED", error.message, error)
            Log.e("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=RECORD_STOP_FAILED", error)
        }
    }

  /**
   * Finalizes one recorded chunk: promotes and journals its files, inspects the video and
   * returns (or resolves) the stop result. On failure the chunk is soft-resolved when a usable
   * video remains, otherwise the failure is journaled and rethrown or rejected.
   */
  private fun commitChunkEvidence(
    recordedFile: File?,
    writer: ArEvidenceWriter?,
    sessionId: String?,
    segmentIndex: Int,
    chunkIndex: Int,
    stopTrigger: CaptureStopTrigger,
    resolvePromise: Boolean,
    promise: Promise?,
    recordingStartElapsedRealtimeNs: Long,
    recordingStopElapsedRealtimeNs: Long,
    firstCameraTimestampNs: Long,
    lastCameraTimestampNs: Long,
    cameraFrameCount: Long,
    cameraTimestampRegressionCount: Long,
  ): Map<String, Any?>? {
    var durableVideo = recordedFile
    var durableArPath: String? = null
    var sampleCount = 0
    // Starts as FAILED_EXCEPTION, so an unexpected throw before any explicit outcome is judged
    // with that value in the soft-stop decision.
    var stopOutcome = CaptureStopOutcome.FAILED_EXCEPTION
    var unrecoverableError: Exception? = null
    // Same gap rules as the rotation path: camera timeline first, then the host boundary.
    val gapFromWallNs =
      if (previousChunkStopElapsedRealtimeNs > 0L && recordingStartElapsedRealtimeNs > 0L) {
        (recordingStartElapsedRealtimeNs - previousChunkStopElapsedRealtimeNs).coerceAtLeast(0L)
      } else {
        0L
      }
    val gapFromCameraNs =
      if (previousChunkLastCameraTimestampNs > 0L && firstCameraTimestampNs > 0L) {
        firstCameraTimestampNs - previousChunkLastCameraTimestampNs
      } else {
        null
      }
    val gapEstimatedNs = gapFromCameraNs ?: if (previousChunkStopElapsedRealtimeNs > 0L) gapFromWallNs else null
    val gapEstimationStatus = when {
      gapFromCameraNs != null -> "ESTIMATED_CAMERA_TIMELINE"
      previousChunkStopElapsedRealtimeNs > 0L && recordingStartElapsedRealtimeNs > 0L -> "HOST_MONOTONIC_BOUNDARY"
      else -> "UNAVAILABLE"
    }

    try {
      // FAILED_NO_FILE is set before throwing, so the catch branch sees it.
      if (recordedFile == null || !recordedFile.exists() || recordedFile.length() <= 0L) {
        stopOutcome = CaptureStopOutcome.FAILED_NO_FILE
        throw IllegalStateException("ARCore recording did not create a video file.")
      }

      // The writer is closed only after the video has closed; its return value is the sample
      // count.
      awaitClosedRecordingFile(recordedFile)
      sampleCount = writer?.close() ?: 0
      // An empty sidecar (no analysed frame in this chunk) is no sidecar: promoting it would fail
      // the whole chunk after its video has already moved.
      val arCache = (writer?.uri()?.let { File(it.removePrefix("file://")) }
        ?: File(recordedFile.parentFile, recordedFile.nameWithoutExtension + ".ar.ndjson").takeIf(File::exists))
        ?.takeIf { it.length() > 0L }

      // With a session id, video and sidecar are promoted together; otherwise the cache files are
      // used in place.
      val durableArFile: File? = if (sessionId != null) {
        val pending = DurablePendingCommit.promote(
          context.filesDir,
          sessionId,
          segmentIndex,
          chunkIndex,
          recordedFile,
          arCache,
        )
        durableVideo = pending.videoFile
        pending.arEvidenceFile
      } else {
        arCache
      }
      val committedVideo = durableVideo ?: recordedFile
      val videoPathForJournal = committedVideo.absolutePath
      durableArPath = durableArFile?.absolutePath

      if (sessionId != null) {
        CapturePendingJournal.write(
          context.filesDir,
          sessionId,
          segmentIndex,
          chunkIndex,
          CaptureJournalState.INSPECTING,
          videoPathForJournal,
          durableArPath,
        )
      }

      // The retries allow for a file that is still being finalized.
      val inspection = inspectAfterStopWithRetry(
        { inspectVideoEvidenceFile(committedVideo) },
      )

      // On failure, a non-empty video gets a recoverable or corrupt journal entry, then the throw
      // leads into the soft-stop decision below with stopOutcome FAILED_INSPECT.
      if (!inspection.ok) {
        stopOutcome = CaptureStopOutcome.FAILED_INSPECT
        val recoverState = if (inspection.midCaptureCorrupt) {
          CaptureJournalState.CORRUPT_CONFIRMED
        } else {
          CaptureJournalState.UNVERIFIED_RECOVERABLE
        }
        if (committedVideo.exists() && committedVideo.length() > 0L && sessionId != null) {
          CapturePendingJournal.write(
            context.filesDir,
            sessionId,
            segmentIndex,
            chunkIndex,
            recoverState,
            committedVideo.absolutePath,
            durableArPath,
            inspection.errorCode ?: "VIDEO_UNVERIFIED",
            recordingStartElapsedRealtimeNs = if (recordingStartElapsedRealtimeNs > 0L) {
              recordingStartElapsedRealtimeNs.toString()
            } else {
              null
            },
            recordingStopElapsedRealtimeNs = if (recordingStopElapsedRealtimeNs > 0L) {
              recordingStopElapsedRealtimeNs.toString()
            } else {
              null
            },
            firstCameraTimestampNs = if (firstCameraTimestampNs > 0L) {
              firstCameraTimestampNs.toString()
            } else {
              null
            },
            lastCameraTimestampNs = if (lastCameraTimestampNs > 0L) {
              lastCameraTimestampNs.toString()
            } else {
              null
            },
            firstPtsUs = inspection.firstPtsUs?.toString(),
            lastPtsUs = inspection.lastPtsUs?.toString(),
            durationUs = inspection.durationUs?.toString(),
          )
        }
        throw IllegalStateException(inspection.errorCode ?: "VIDEO_OUTPUT_INCOMPLETE")
      }

      // Dropped sidecar samples go into the counter map of the stop result.
      val droppedArSamples = (writer?.droppedSampleCount()?.toLong() ?: 0L)
      stopOutcome = CaptureStopOutcome.successFor(stopTrigger)

      if (sessionId != null) {
        CapturePendingJournal.write(
          context.filesDir,
          sessionId,
          segmentIndex,
          chunkIndex,
          CaptureJournalState.VERIFIED,
          committedVideo.absolutePath,
          durableArPath,
          stopOutcome.wireValue,
          recordingRequestElapsedRealtimeNs = chunkRecordingStartEvidence[chunkIndex]?.requestElapsedRealtimeNs?.toString(),
          recordingStartElapsedRealtimeNs = if (recordingStartElapsedRealtimeNs > 0L) {
            recordingStartElapsedRealtimeNs.toString()
          } else {
            null
          },
          recordingStartUptimeNs = chunkRecordingStartEvidence[chunkIndex]?.startUptimeNs?.toString(),
          recordingStartUtcMs = chunkRecordingStartEvidence[chunkIndex]?.startUtcMs,
          recordingStartAnchorUncertaintyNs = chunkRecordingStartEvidence[chunkIndex]?.anchorUncertaintyNs?.toString(),
          recordingStopElapsedRealtimeNs = if (recordingStopElapsedRealtimeNs > 0L) {
            recordingStopElapsedRealtimeNs.toString()
          } else {
            null
          },
          firstCameraTimestampNs = if (firstCameraTimestampNs > 0L) {
            firstCameraTimestampNs.toString()
          } else {
            null
          },
          lastCameraTimestampNs = if (lastCameraTimestampNs > 0L) {
            lastCameraTimestampNs.toString()
          } else {
            null
          },
          cameraFrameCount = cameraFrameCount.toString(),
          cameraTimestampRegressionCount = cameraTimestampRegressionCount.toString(),
          firstPtsUs = inspection.firstPtsUs?.toString(),
          lastPtsUs = inspection.lastPtsUs?.toString(),
          videoSampleCount = inspection.sampleCount.toString(),
          videoPtsRegressionCount = inspection.ptsRegressionCount.toString(),
          durationUs = inspection.durationUs?.toString(),
        )
      }

      val chunkPayload = buildPhysicalChunkPayload(
        durableVideo = committedVideo,
        durableArPath = durableArPath,
        evidenceSampleCount = sampleCount,
        chunkIndex = chunkIndex,
        segmentIndex = segmentIndex,
        stopOutcome = stopOutcome.wireValue,
        inspection = inspection,
        recordingStartElapsedRealtimeNs = recordingStartElapsedRealtimeNs,
        recordingStopElapsedRealtimeNs = recordingStopElapsedRealtimeNs,
        firstCameraTimestampNs = firstCameraTimestampNs,
        lastCameraTimestampNs = lastCameraTimestampNs,
        cameraFrameCount = cameraFrameCount,
        cameraTimestampRegressionCount = cameraTimestampRegressionCount,
        gapNs = gapEstimatedNs,
        gapStatus = gapEstimationStatus,
      )
      val readyChunk = PhysicalChunkStopPayload.withVerification(
        chunkPayload,
        status = "VERIFIED",
        excludeFromAuto3d = false,
      )

      // Rotations and non-resolving calls only record the chunk and return it; the final stop
      // assembles the whole list.
      if (stopTrigger == CaptureStopTrigger.CHUNK_ROTATE || !resolvePromise) {
        completedPhysicalChunks.add(readyChunk)
        return readyChunk
      }

      // Waits for running rotation inspections, so their chunks are included.
      val allPhysicalChunks = snapshotPhysicalChunksForStop(readyChunk, sessionId, segmentIndex)

      // uri and sizeBytes come from the first listed chunk, falling back to this video. The
      // runtime and pose gate counters are appended after, and on duplicate keys the later map's
      // value replaces the earlier one.
      val stopResult = mapOf(
        "uri" to (allPhysicalChunks.firstOrNull()?.get("uri") ?: Uri.fromFile(committedVideo).toString()),
        "sizeBytes" to (allPhysicalChunks.firstOrNull()?.get("sizeBytes") ?: committedVideo.length()),
        "recordingMethod" to "arcore-mp4-dataset",
        "arDataUri" to durableArPath?.let { "file://$it" },
        "arSampleCount" to sampleCount,
        "poseSampleCount" to runtimeCounters.poseTrackingValidCount,
        "depthSampleCount" to runtimeCounters.usableDepthFrameCount,
        "stopOutcome" to stopOutcome.wireValue,
        "videoEvidence" to inspection.toMap(),
        "physicalChunkIndex" to chunkIndex,
        "logicalSegmentIndex" to segmentIndex,
        "physicalChunkCount" to allPhysicalChunks.size,
        "physicalChunks" to allPhysicalChunks,
        "videoChunkSeconds" to CaptureVideoChunkConfig.chunkSeconds(),
      ) +
        runtimeCounters.toStopResultMap(droppedArSamples) +
        poseGate.debugCounters()
      // Finalizing ends with the resolve, as it does with each reject, so uploads are not held back.
      CaptureRuntimeState.markIdle()
      promise?.resolve(stopResult)
      return stopResult
    } catch (stopError: Exception) {
      unrecoverableError = stopError
    }

    // Only the catch block leads here, so unrecoverableError is set.
    val finalizeError = unrecoverableError!!
    // If the failure came before the writer was closed, closing it now still yields a sample
    // count.
    if (sampleCount == 0) {
      sampleCount = writer?.close() ?: sampleCount
    }
    // The best-effort file prefers the promoted video, then the recorded one. A missing or empty
    // file rules out a soft stop.
    val bestEffortVideo = durableVideo ?: recordedFile
    val bestEffortPayload = if (bestEffortVideo != null && bestEffortVideo.exists() && bestEffortVideo.length() > 0L) {
      bestEffortVideo
    } else {
      null
    }
    val softStop = bestEffortPayload != null &&
      shouldSoftResolveIncompleteStop(stopOutcome, hasRecordedVideo = true)

    // A soft stop reports success for the trigger with a warning, marks the chunk unverified and
    // excluded from auto 3D, and journals it as ORPHAN_RECOVERABLE without a sidecar path.
    if (softStop) {
      val safeBestEffort = bestEffortPayload!!
      val softOutcome = CaptureStopOutcome.successFor(stopTrigger)
      val finalizeWarning = finalizeError.message ?: finalizeError.javaClass.simpleName
      val verificationStatus = "UNVERIFIED_RECOVERABLE"
      val excludeFromAuto3d = true
      val softChunkPayload = PhysicalChunkStopPayload.softStopCurrentChunk(
        keepFile = safeBestEffort,
        chunkIndex = chunkIndex,
        segmentIndex = segmentIndex,
        stopOutcome = softOutcome.wireValue,
        arDataUri = durableArPath?.let { "file://$it" },
        arSampleCount = sampleCount,
        verificationStatus = verificationStatus,
        excludeFromAuto3d = excludeFromAuto3d,
        finalizeWarning = finalizeWarning,
      )
      val allPhysicalChunks = snapshotPhysicalChunksForStop(softChunkPayload, sessionId, segmentIndex)

      if (resolvePromise && promise != null) {
        CaptureRuntimeState.markIdle()
        // Here uri is the kept file itself, not the first listed chunk.
        promise.resolve(
          mapOf(
            "uri" to Uri.fromFile(safeBestEffort).toString(),
            "sizeBytes" to safeBestEffort.length(),
            "recordingMethod" to "arcore-mp4-dataset",
            "arDataUri" to durableArPath?.let { "file://$it" },
            "arSampleCount" to sampleCount,
            "stopOutcome" to softOutcome.wireValue,
            "finalizeWarning" to finalizeWarning,
            "physicalChunkIndex" to chunkIndex,
            "logicalSegmentIndex" to segmentIndex,
            "physicalChunkCount" to allPhysicalChunks.size,
            "physicalChunks" to allPhysicalChunks,
            "videoVerificationStatus" to verificationStatus,
            "excludeFromAuto3d" to excludeFromAuto3d,
          ) + runtimeCounters.toStopResultMap(writer?.droppedSampleCount()?.toLong() ?: 0L),
        )
      }
      if (sessionId != null) {
        CapturePendingJournal.write(
          context.filesDir,
          sessionId,
          segmentIndex,
          chunkIndex,
          CaptureJournalState.ORPHAN_RECOVERABLE,
          safeBestEffort.absolutePath,
          null,
          softOutcome.wireValue,
        )
      }
      Log.w(
        "ORISCENE_CAPTURE",
        "ORISCENE_CAPTURE action=RECORD_STOP_SOFT outcome=${softOutcome.wireValue} physicalChunks=${allPhysicalChunks.size}",
        finalizeError,
      )
      return null
    }

    // Hard failure: the chunk is journaled as FAILED. Non-resolving callers get the exception;
    // otherwise the promise is rejected after the idle mark.
    if (sessionId != null) {
      CapturePendingJournal.write(
        context.filesDir,
        sessionId,
        segmentIndex,
        chunkIndex,
        CaptureJournalState.FAILED,
        bestEffortVideo?.absolutePath,
        null,
        stopOutcome.wireValue,
      )
    }
    if (!resolvePromise) {
      throw finalizeError
    }
    CaptureRuntimeState.markIdle()
    promise?.reject("AR_RECORDING_FINALIZE_FAILED", finalizeError.message, finalizeError)
    return null
  }

  private fun buildPhysicalChunkPayload(
    durableVideo: File,
    durableArPath: String?,
    evidenceSampleCount: Int,
    chunkIndex: Int,
    segmentIndex: Int,
    stopOutcome: String,
    inspection: VideoEvidenceInspection,
    recordingStartElapsedRealtimeNs: Long,
    recordingStopElapsedRealtimeNs: Long,
    firstCameraTimestampNs: Long,
    lastCameraTimestampNs: Long,
    cameraFrameCount: Long,
    cameraTimestampRegressionCount: Long,
    gapNs: Long?,
    gapStatus: String?,
  ): Map<String, Any?> {
    // Timing values of zero or less become null, except the anchor uncertainty, which keeps zero.
    // The start time prefers this chunk's recorded start evidence over the value passed in. The
    // same index is written as chunkIndex and physicalChunkIndex, and the UTC start is sent as a
    // Double.
    val startEvidence = chunkRecordingStartEvidence[chunkIndex]
    return mapOf(
      "uri" to Uri.fromFile(durableVideo).toString(),
      "sizeBytes" to durableVideo.length(),
      "chunkIndex" to chunkIndex,
      "physicalChunkIndex" to chunkIndex,
      "logicalSegmentIndex" to segmentIndex,
      "arDataUri" to durableArPath?.let { "file://$it" },
      "arSampleCount" to evidenceSampleCount,
      "stopOutcome" to stopOutcome,
      "durationUs" to inspection.durationUs?.toString(),
      "firstPtsUs" to inspection.firstPtsUs?.toString(),
      "lastPtsUs" to inspection.lastPtsUs?.toString(),
      "recordingRequestElapsedRealtimeNs" to (
        startEvidence?.requestElapsedRealtimeNs?.takeIf { it > 0L }?.toString()
      ),
      "recordingStartElapsedRealtimeNs" to (
        startEvidence?.startElapsedRealtimeNs?.takeIf { it > 0L }?.toString()
          ?: recordingStartElapsedRealtimeNs.takeIf { it > 0L }?.toString()
      ),
      "recordingStartUptimeNs" to (
        startEvidence?.startUptimeNs?.takeIf { it > 0L }?.toString()
      ),
      "recordingStartUtcMs" to (
        startEvidence?.startUtcMs?.takeIf { it > 0L }?.toDouble()
      ),
      "recordingStartAnchorUncertaintyNs" to (
        startEvidence?.anchorUncertaintyNs?.takeIf { it >= 0L }?.toString()
      ),
      "recordingStopElapsedRealtimeNs" to recordingStopElapsedRealtimeNs.takeIf { it > 0L }?.toString(),
      "firstCameraTimestampNs" to firstCameraTimestampNs.takeIf { it > 0L }?.toString(),
      "lastCameraTimestampNs" to lastCameraTimestampNs.takeIf { it > 0L }?.toString(),
      "cameraFrameCount" to cameraFrameCount.toString(),
      "cameraTimestampRegressionCount" to cameraTimestampRegressionCount.toString(),
      "videoSampleCount" to inspection.sampleCount.toString(),
      "videoPtsRegressionCount" to inspection.ptsRegressionCount.toString(),
      "gapNs" to gapNs?.toString(),
      "gapStatus" to gapStatus,
      "provenance" to mapOf(
        "logicalSegmentIndex" to segmentIndex,
        "physicalChunkIndex" to chunkIndex,
        "captureTimeDomain" to "capture-monotonic-v1",
        "inspectionMode" to inspection.inspectionMode.wireValue,
      ),
      "videoEvidence" to inspection.toMap(),
    )
  }

  /**
   * Samples depth or point-cloud geometry from one AR frame at a throttled rate and hands it to
   * the two-slot geometry queue. It also refreshes the last* diagnostic fields used in frame
   * summaries.
   */
  private fun submitGeometryAnalysisIfDue(frame: Frame, camera: Camera) {
    val now = SystemClock.elapsedRealtime()
    // The stricter of the two intervals applies: 100 ms configured and 250 ms from the thermal
    // policy give 250 ms. Every skipped frame counts as a dropped analysis.
    val effectiveIntervalMs = maxOf(
      analysisIntervalMs,
      lightweightRevealAnalysisIntervalMs(currentThermalStateLabel()),
    )
    if (!analysisEnabled || analysisIntervalMs == Long.MAX_VALUE || now - lastAnalysisMs < effectiveIntervalMs) {
      performance.onAnalysisDropped()
      return
    }
    lastAnalysisMs = now
    val started = SystemClock.elapsedRealtimeNanos()
    val tracking = camera.trackingState == TrackingState.TRACKING
    val pose = camera.pose
    // Depth is acquired only while tracking, and the pose history is passed along with it.
    val depth = if (tracking) {
      DepthFrameSnapshotFactory.acquire(
        frame = frame,
        camera = camera,
        poseHistory = arPoseHistory,
      )
    } else {
      null
    }
    // Raw depth frames whose timestamp was already integrated are skipped.
    if (
      depth?.acquisitionMode == DepthAcquisitionMode.RAW_DEPTH &&
      depth.depthTimestampNs > 0L &&
      !shouldIntegrateRawDepthTimestamp(depth.depthTimestampNs, lastIntegratedRawDepthTimestampNs)
    ) {
      performance.onAnalysisDropped()
      return
    }
    // The raw depth timestamp is recorded so the same depth image is not integrated twice.
    if (depth?.acquisitionMode == DepthAcquisitionMode.RAW_DEPTH && depth.depthTimestampNs > 0L) {
      lastIntegratedRawDepthTimestampNs = depth.depthTimestampNs
    }
    depth?.depthTimestampNs?.takeIf { it > 0L }?.let { lastDepthTimestampNs = it }
    lastDepthConfidenceAvailable = depth?.confidenceAvailable == true
    lastDepthConfidenceProvenance = depth?.confidenceProvenance ?: DepthConfidenceProvenance.NO_CONFIDENCE
    lastDepthAcquisitionMode = depth?.acquisitionMode
    val depthUsable = DepthSampleGate.snapshotIsUsable(depth)
    // ARCore points are read only as a fallback when depth is not usable.
    val pointCloudPoints = if (tracking && !depthUsable) {
      acquirePointCloudPoints(frame)
    } else {
      emptyList()
    }
    val pointCloudUsable = pointCloudPoints.isNotEmpty()
    // A world-frame jump makes the pose invalid even while tracking.
    val poseValid = tracking && lastWorldFrameState != WorldFrameContinuity.WORLD_FRAME_JUMP
    lastPoseValid = poseValid
    lastPointCloudCount = pointCloudPoints.size
    lastDepthUsable = depthUsable
    lastDepthValidSampleCount = depth?.validSamples ?: 0
    // While tracking without depth, the previous quality is kept; without tracking it becomes
    // unavailable.
    if (depth != null) {
      lastDepthGeometryQuality = classifyDepthSnapshotQuality(
        depth = depth,
        trackingValid = tracking && poseValid,
        acceptedTriangleCount = 0,
        rejectedTriangleCount = 0,
      )
    } else if (!tracking) {
      lastDepthGeometryQuality = DepthGeometryQuality.unavailable(false)
    }
    runtimeCounters.onAnalyzedFrame(
      tracking = tracking,
      poseValid = poseValid,
      depthUsable = depthUsable,
      pointCloudUsable = pointCloudUsable,
    )
    // Prior geometry exists if there are evidence voxels or fusion cells. This decision serves
    // status on the GL thread; the worker makes its own decision for each job.
    val priorExists = evidenceQualityPipeline.latestSnapshot().voxelCount > 0 ||
      surfaceFusion.snapshot().observedCellCount > 0
    // Tracking counts only when the pose gate allows fusion.
    lastGeometryDecision = GeometrySourceSelector.decide(
      tracking = tracking && poseGate.allowsFusion(),
      depthUsable = depthUsable,
      pointCloudUsable = pointCloudUsable,
      geometryExists = priorExists,
    )
    val job = GeometryAnalysisJob(
      frameTimestampNs = frame.timestamp,
      tracking = tracking,
      poseValid = poseValid,
      depth = depth,
      pointCloudPoints = pointCloudPoints,
      submittedElapsedRealtimeNs = SystemClock.elapsedRealtimeNanos(),
      worldFrameEpoch = poseGate.worldFrameEpoch(),
      fusionAllowed = poseGate.allowsFusion(),
      cameraWorldX = pose.tx(),
      cameraWorldY = pose.ty(),
      cameraWorldZ = pose.tz(),
    )
    // The queue holds two jobs, so offering can evict the oldest one. Only the change in the drop
    // count is added, so earlier drops are not counted twice.
    val beforeDrop = geometryQueue.droppedJobCount
    geometryQueue.offer(job)
    val afterDrop = geometryQueue.droppedJobCount
    val droppedNow = afterDrop - beforeDrop
    if (droppedNow > 0L) {
      runtimeCounters.addGeometryQueueDrops(droppedNow)
    }
    // With a worker, the empty message wakes it to drain the queue. Without one, processing runs
    // inline and takes the oldest queued job first.
    geometryWorkerHandler?.sendEmptyMessage(0) ?: processGeometryJob(geometryQueue.poll() ?: job)
    val durationMs = (SystemClock.elapsedRealtimeNanos() - started) / 1_000_000.0
    // The duration covers acquisition and queueing on the GL thread, not the worker's processing.
    performance.onAnalysis(durationMs)
    publishArFrameSummary(frame, camera, depthUsable, pointCloudUsable, durationMs)
  }

  /**
   * Runs on the worker, or inline. Stale jobs and jobs from another epoch are dropped and counted.
   * Accepted points come from depth or the point cloud per this job's decision; fusion and quality
   * style update under geometryLock; world points, fine reveal evidence and throttled logs follow
   * outside it.
   */
  private fun processGeometryJob(job: GeometryAnalysisJob) {
    val startedNs = SystemClock.elapsedRealtimeNanos()
    val expireEvidence = evidenceQualityPipeline.latestSnapshot().voxelCount > 0
    // Staleness is judged with a published triangle count of 1 when evidence voxels exist and 0
    // otherwise.
    if (
      GeometryJobProvenance.isStale(
        submittedElapsedRealtimeNs = job.submittedElapsedRealtimeNs,
        nowElapsedRealtimeNs = startedNs,
        publishedTriangleCount = if (expireEvidence) 1 else 0,
      )
    ) {
      runtimeCounters.addStaleGeometryDrops()
      return
    }
    val targetEpoch = poseGate.worldFrameEpoch()
    if (!GeometryJobProvenance.mayFuse(job.worldFrameEpoch, targetEpoch, job.fusionAllowed)) {
      runtimeCounters.addEpochMismatchDrops()
      // An epoch mismatch still advances the evidence pipeline, with the pose marked invalid.
      evidenceQualityPipeline.advance(
        runtimeReady = sessionResumed && session != null && !destroyed,
        trackingValid = job.tracking,
        poseValid = false,
      )
      return
    }
    val depthPoints = job.depth?.let { depthPointsFromSnapshot(it) }.orEmpty()
    // Depth counts as usable if the gate accepts the snapshot or at least one world point was
    // sampled from it.
    val depthUsable = DepthSampleGate.snapshotIsUsable(job.depth) || depthPoints.isNotEmpty()
    val pointCloudUsable = job.pointCloudPoints.isNotEmpty()
    val priorExists = evidenceQualityPipeline.latestSnapshot().voxelCount > 0 ||
      surfaceFusion.snapshot().observedCellCount > 0
    val decision = GeometrySourceSelector.decide(
      tracking = job.tracking && job.poseValid && job.fusionAllowed,
      depthUsable = depthUsable,
      pointCloudUsable = pointCloudUsable,
      geometryExists = priorExists,
    )
    val acceptedPoints = when (decision.source) {
      GeometrySource.DEPTH -> depthPoints
      GeometrySource.POINT_CLOUD -> job.pointCloudPoints
      // DA3, last-good and none add no new points.
      GeometrySource.DA3, GeometrySource.LAST_GOOD, GeometrySource.NONE -> emptyList()
    }
    val observation = geometryProvider.observe(
      GeometryInput(
        frameTimestampNs = job.frameTimestampNs,
        tracking = job.tracking,
        points = acceptedPoints,
        processingTimeMs = 0.0,
      ),
    )
    val fusionSnapshot = synchronized(geometryLock) {
      surfaceFusion.update(observation).also {
        publishedQualityStyle.set(updateEvidenceQualityFromJob(job, acceptedPoints, null))
        // geometryExists is recomputed from the fresh fusion result and the evidence voxels.
        lastGeometryDecision = decision.copy(
          geometryExists = it.observedCellCount > 0 ||
            evidenceQualityPipeline.latestSnapshot().voxelCount > 0,
        )
      }
    }
    // Capped at MAX_SIDECAR_WORLD_POINTS (256) for frame payloads and the overlay.
    publishedWorldPoints.set(sampleWorldPointsForEvidence(acceptedPoints, MAX_SIDECAR_WORLD_POINTS))
    val fineEvidence = fineRevealEvidence.update(
      depth = job.depth,
      sourceFrameId = job.frameTimestampNs,
      worldFrameEpoch = job.worldFrameEpoch,
      trackingValid = job.tracking && job.fusionAllowed,
      poseValid = job.poseValid,
    )
    publishedFineRevealSurface.set(fineEvidence)
    // At most one pair of diagnostic lines per second.
    if (SystemClock.elapsedRealtime() - lastDiagnosticsMs >= 1_000L) {
      lastDiagnosticsMs = SystemClock.elapsedRealtime()
      Log.i(
        "ORISCENE_DEPTH",
        "ORISCENE_DEPTH depthUsable=$depthUsable pointCloudUsable=$pointCloudUsable validSamples=${job.depth?.validSamples ?: 0} " +
          "sampledDepthPoints=${depthPoints.size} medianDepth=${lastDepthGeometryQuality.medianDepthMeters} " +
          "meanRawConfidence=${lastDepthGeometryQuality.meanRawConfidence} " +
          "acquisition=${job.depth?.acquisitionMode?.wireValue ?: "NONE"} confidenceAvailable=${job.depth?.confidenceAvailable == true} " +
          "provenance=${job.depth?.confidenceProvenance?.name ?: "NONE"} geometrySource=${decision.source.wireValue} " +
          "queueDropped=${geometryQueue.droppedJobCount}",
      )
      Log.i(
        "ORISCENE_AR",
        "ORISCENE_AR action=LIGHTWEIGHT_EVIDENCE meshBuild=0 meshDraw=0 gpuOcclusion=0 " +
          "sampledDepthPoints=${depthPoints.size} fallbackPointCloudPoints=${job.pointCloudPoints.size} " +
          "fineAccepted=${fineEvidence.acceptedDepthSampleCount} fineUnique=${fineEvidence.uniqueFineCellCount} " +
          "fineReobserved=${fineEvidence.reobservedFineCellCount} fineRemembered=${fineEvidence.rememberedFineCellCount} " +
          "voxels=${evidenceQualityPipeline.latestSnapshot().voxelCount} observedCells=${fusionSnapshot.observedCellCount}",
      )
    }
  }

    /**
     * Takes the latest published result once, or else reapplies the current style. A dirty mesh is
     * uploaded only when shouldUploadLiveMeshNow allows it for the interval, triangle counts and
     * camera-only mode. Otherwise the throttle is logged at most every 2 s, and while nothing has
     * been uploaded yet GPU_UPLOAD_THROTTLED is published as the hide reason.
     */
    private fun applyPublishedGeometryOnGlThread() {
        val published = publishedGeometry.getAndSet(null)
        if (published != null) {
            lastMeshSnapshot = published.mesh
            lastRenderMode = published.renderMode
            lastGeometryDecision = published.decision
            publishedQualityStyle.set(published.qualityStyle)
            meshRenderer?.setQualityStyle(published.qualityStyle)
        } else {
            meshRenderer?.setQualityStyle(publishedQualityStyle.get())
        }
        if (!meshGpuDirty) {
            return
        }
        // The mesh is uploaded to the GPU only when the throttle interval allows it.
        val nowNs = SystemClock.elapsedRealtimeNanos()
        val uploadMode = lastMeshAdaptive.gpuUploadMode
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
            meshGpuDirty = false
        } else {
            val nowMs = SystemClock.elapsedRealtime()
            if (nowMs - lastMeshThrottleLogMs >= 2000L) {
                lastMeshThrottleLogMs = nowMs
                Log.i(
                    "ORISCENE_MESH",
                    "ORISCENE_MESH action=HIDE reason=GPU_UPLOAD_THROTTLED intervalNs=$intervalNs mode=" +
                        "${uploadMode.wireValue} pressure=${lastMeshAdaptive.pressureLevel.name}" +
                        " vertexCount=${lastMeshSnapshot.vertexCount} triangleCount=${lastMeshSnapshot.triangleCount}"
                )
            }
            if (lastUploadedTriangleCount <= 0) {
                meshRenderer?.publishExternalHideReason("GPU_UPLOAD_THROTTLED")
            }
        }
    }

    /**
     * Builds one frame record from the camera pose, image intrinsics, latest world points, fusion
     * snapshot and reveal diagnostics. It is appended to the sidecar only while a chunk records,
     * and sent as onArFrame when the session is live.
     */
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
        // The reference starts as an empty list and is only ever set to non-null lists, so !!
        // holds.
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
        // The cast changes only the declared value type; the writer receives the same map, null
        // values included.
        @Suppress("UNCHECKED_CAST")
        arEvidenceWriter?.append(arPayload as Map<String, Any>)
        emitBridgeEvent {
            onArFrame(arPayload)
        }
    }

    /**
     * Combines the guide mode, the current frame grid, the previous grid and both world mesh guide
     * snapshots. As a side effect, each call stores the returned grid in lastCurrentFrameGrid.
     */
    private fun overlaySnapshot(currentFrame: LiveDepthMeshFrame?): LiveDepthMeshSnapshot {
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
     * True when fusion has observed cells or the world mesh holds any vertex or triangle.
     */
    private fun liveMeshEvidenceExistsLocked(): Boolean {
        return surfaceFusion.snapshot().observedCellCount > 0 || worldMesh.vertexCount() > 0 ||
            worldMesh.triangleCount() > 0
    }

  /**
   * Activates the epoch, keeps the stride at 1 and updates warm-up, then adds a depth mesh or
   * observed points according to the decision and refreshes the overlay and render mode. Canonical
   * fusion needs an eligible depth frame, or none, plus the warm-up unlock. Failures keep the
   * snapshot with a last-good mode. Finally, close-range depth with points but no triangles forces
   * the point overlay on.
   */
  private fun updateWorldMeshFromSnapshot(
    depth: DepthFrameSnapshot?,
    decision: GeometrySourceDecision,
    acceptedPoints: List<GeometryPoint>,
    prebuiltDepthMesh: LiveDepthMeshFrame?,
    worldFrameEpoch: Int,
  ) {
    try {
      worldMesh.activateEpoch(worldFrameEpoch)
      worldMesh.setTriangleLodStride(1)
      updateMeshWarmUpGate()
      val safeFrame = depth == null || depth.canonicalFusionEligible
      val canonicalFusionAllowed = safeFrame && meshCanonicalFusionUnlocked
      when (decision.source) {
        GeometrySource.DEPTH -> {
          val frame =
            prebuiltDepthMesh
              ?: depth?.let { buildLiveDepthMeshFromSnapshot(it) }
          // Depth falls back to point insertion when the mesh has no accepted triangle, and to the
          // last-good mesh when there are no points either.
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
    // A null median counts as far, so only a NEAR range class can then make the range close.
    val closeRangeDepth =
      closeRangeClass ||
        (lastDepthGeometryQuality.medianDepthMeters ?: Float.MAX_VALUE) <=
        DepthSampleGate.closeRangeMeters()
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
    // Any frame without fusion resets the timer. Example: fusion allowed from 10 000 ms unlocks at
    // 11 500 ms, while a break at 11 000 ms restarts the count.
    if (!poseGate.allowsFusion()) {
      meshWarmUpStartedElapsedMs = 0L
      meshCanonicalFusionUnlocked = false
      worldMesh.setCanonicalFusionAllowed(false)
      return
    }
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
    worldMesh.setCanonicalFusionAllowed(meshCanonicalFusionUnlocked)
  }

  /**
   * Example: 600 ms into warm-up gives 900 ms. A locked-out or unstarted warm-up reports the full
   * 1500 ms.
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

  /**
   * Jobs without tracking only advance the pipeline. Otherwise a depth mesh with accepted
   * triangles is preferred, with confidence subsampled to the last grid profile; then observed
   * points; then an advance with tracking marked valid.
   */
  private fun updateEvidenceQualityFromJob(
    job: GeometryAnalysisJob,
    acceptedPoints: List<GeometryPoint>,
    depthMeshFrame: LiveDepthMeshFrame?,
  ): WireframeLineStyle {
    val runtimeReady = sessionResumed && session != null && !destroyed
    val cameraWorld = job.cameraWorldPosition()
    if (!job.tracking) {
      return evidenceQualityPipeline.advance(runtimeReady, false, false)
    }
    return when {
      depthMeshFrame != null && depthMeshFrame.acceptedTriangleCount > 0 -> {
        val grid = lastMeshGridProfile
        val conf =
          job.depth
            ?.takeIf { it.confidenceAvailable }
            ?.subsampledConfidence(grid.rows, grid.columns)
        evidenceQualityPipeline.updateFromDepthMesh(
          sourceFrameId = job.frameTimestampNs,
          meshFrame = depthMeshFrame,
          gridRows = grid.rows,
          gridColumns = grid.columns,
          vertexConfidence = conf,
          cameraWorldPosition = cameraWorld,
          trackingValid = true,
          poseValid = job.poseValid,
          runtimeReady = runtimeReady,
        )
      }
      acceptedPoints.isNotEmpty() -> {
        val flat = pointsToFloatArray(acceptedPoints)
        evidenceQualityPipeline.updateFromObservedPoints(
          sourceFrameId = job.frameTimestampNs,
          points = flat,
          cameraWorldPosition = cameraWorld,
          trackingValid = true,
          poseValid = job.poseValid,
          runtimeReady = runtimeReady,
        )
      }
      else -> evidenceQualityPipeline.advance(runtimeReady, true, job.poseValid)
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
   * Packs x, y, z and confidence per point, so three points give twelve floats.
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

  /**
   * Chooses a grid profile from the median depth's range class, rate scale, thermal state, depth
   * size and mesh timing. It subsamples depth and confidence to that grid, builds with that
   * profile's builder, records rejections and reclassifies depth quality with triangle and vertex
   * counts. Any exception returns null.
   */
  private fun buildLiveDepthMeshFromSnapshot(depth: DepthFrameSnapshot): LiveDepthMeshFrame? =
    try {
      val rangeClass =
        DepthRangePolicy.DEFAULT.rangeClass(estimateMedianDepthMeters(depth))
      val profile = AdaptiveMeshGrid.select(
        AdaptiveMeshGridInput(
          rangeClass = rangeClass,
          analysisRateScale = analysisRateScale,
          thermalState = currentThermalStateLabel(),
          depthWidth = depth.width,
          depthHeight = depth.height,
          meshUpdateMs = performance.snapshot(SystemClock.elapsedRealtimeNanos()).meshUpdateMs,
        ),
      )
      lastMeshGridProfile = profile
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
          depthWidth = depth.width,
          depthHeight = depth.height,
          intrinsics = depth.intrinsics,
          cameraPoseMatrix = depth.poseMatrix,
          confidence = conf,
          cpuImageMapping = depth.cpuImageMapping,
        )
      meshRejectionWindow.record(
        counters = frame.rejection,
        profileWire = profile.wireValue,
        renderMode =
          if (frame.acceptedTriangleCount > 0) {
            "TRIANGLE_WIREFRAME"
          } else {
            "SPARSE_POINTS"
          },
      )
      // Valid samples are counted on the subsampled grid, not the full image.
      val validSamples = depthGrid.count { DepthRangePolicy.DEFAULT.isDepthSamplePhysicallyValid(it) }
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

  /**
   * Skips invalid timestamps and non-tracking frames, and stores the pose as a 4x4 matrix together
   * with the image intrinsics.
   */
  private fun pushArPoseHistory(arFrame: Frame, camera: Camera) {
    val timestampNs = arFrame.timestamp
    if (timestampNs <= 0L) return
    if (camera.trackingState != TrackingState.TRACKING) return
    val pose = FloatArray(16)
    camera.pose.toMatrix(pose, 0)
    val intrinsics = camera.imageIntrinsics
    val fl = intrinsics.focalLength
    val pp = intrinsics.principalPoint
    val dims = intrinsics.imageDimensions
    arPoseHistory.push(
      timestampNs = timestampNs,
      poseMatrix = pose,
      intrinsics =
        DepthCameraIntrinsics(
          focalLengthX = fl[0],
          focalLengthY = fl[1],
          principalPointX = pp[0],
          principalPointY = pp[1],
          imageWidth = dims[0],
          imageHeight = dims[1],
        ),
      null,
    )
  }

  /**
   * Needs an anchor in worldMesh. In onDrawFrame, syncMeshWorldAnchor refreshes the matrix just
   * before this runs.
   */
  private fun evaluateWorldFrameContinuityFromAnchor() {
    if (!worldMesh.hasAnchor()) return
    lastWorldFrameState = poseGate.evaluateReferenceMatrix(meshAnchorPoseMatrix)
  }

  /**
   * Prefers the camera position in anchor-local coordinates, falling back to world coordinates
   * when worldPointToLocal returns null.
   */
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
      meshSession.updateCameraPose(pose.tx(), pose.ty(), pose.tz())
    }
  }

  /**
   * When the epoch changes, a new anchor at the camera pose replaces the old one. An anchor that
   * is not tracking leaves the previous matrix in place. Failures are only logged.
   */
  private fun syncMeshWorldAnchor(
    frame: Frame,
    camera: Camera,
  ) {
    val epoch = poseGate.worldFrameEpoch()
    if (camera.trackingState != TrackingState.TRACKING) return
    try {
      if (meshWorldAnchor == null || meshWorldAnchorEpoch != epoch) {
        meshWorldAnchor?.detach()
        meshWorldAnchor = session?.createAnchor(camera.pose)
        meshWorldAnchorEpoch = epoch
      }
      val anchor = meshWorldAnchor ?: return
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

  /**
   * Example: a 160x120 depth image gives 19 200 / 2048 = 9, so every ninth value is tested. For an
   * even count the upper middle is returned: four samples give index 2.
   */
  private fun estimateMedianDepthMeters(depth: DepthFrameSnapshot): Float? {
    val samples = ArrayList<Float>(minOf(depth.validSamples, 2048))
    val stride = maxOf(1, (depth.width * depth.height) / 2048)
    var index = 0
    while (index < depth.depthMm.size) {
      val mm = depth.depthMm[index]
      if (DepthRangePolicy.DEFAULT.isDepthSamplePhysicallyValid(mm)) {
        samples.add(mm / 1000f)
      }
      index += stride
    }
    if (samples.isEmpty()) return null
    samples.sort()
    return samples[samples.size / 2]
  }

    /**
     * Recomputes the mask when the thermal HUD interval has passed, when none exists yet, or on
     * any non-tracking frame; otherwise the cached mask is redrawn. The shown mask is the union of
     * the native reveal mask and the operator mask, with an all-closed mask in place of a failed
     * native step.
     */
    private fun drawEligibleMaskOnGlThread(
        frame: Frame,
        view: FloatArray,
        projection: FloatArray,
        camera: Camera
    ) {
        val nowNs = SystemClock.elapsedRealtimeNanos()
        val tracking = camera.trackingState == TrackingState.TRACKING
        logRevealCameraMotion(camera = camera, tracking = tracking)
        val depthValid = lastDepthUsable && lastDepthValidSampleCount > 0
        val budget = CaptureThermalGovernor.resolve(CaptureThermalGovernor.fromThermalState(currentThermalStateLabel()))
        val shouldSample = CaptureThermalGovernor.shouldSample(
            nowNs = nowNs,
            lastSampleNs = lastEligibleMaskNs,
            intervalNs = budget.hudIntervalNs()
        )
        if (shouldSample || lastEligibleMaskFrame == null || !tracking) {
            lastEligibleMaskNs = nowNs
            val evidenceSnapshot = evidenceQualityPipeline.latestSnapshot()
            val fineSurface = publishedFineRevealSurface.get()
            val worldFrameEpoch = poseGate.worldFrameEpoch()
            val fineSurfaceCurrentEpoch = fineSurface.worldFrameEpoch == worldFrameEpoch
            val activeDisplayRotation = displayRotation()
            val coverageProjection = CoverageProjection(
                viewMatrix = view,
                projectionMatrix = projection,
                displayRotation = coverageDisplayRotation(activeDisplayRotation)
            )
            // Throwable is caught so native errors stay inside the draw callback; each distinct
            // failure is logged once.
            val nativeFrame = try {
                nativeRevealSession?.process(
                    evidence = evidenceSnapshot,
                    currentFineSurfacePoints = fineSurface.currentWorldPositions,
                    viewportWidth = viewportWidth,
                    viewportHeight = viewportHeight,
                    projection = coverageProjection,
                    trackingValid = tracking,
                    poseValid = tracking,
                    fineSurfaceCurrentEpoch = fineSurfaceCurrentEpoch,
                    worldOriginEpoch = worldFrameEpoch.toLong()
                )
            } catch (error: Throwable) {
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
            val nativeMaskFrame = nativeFrame?.asEligibleDisplayMaskFrame() ?: nativeRevealFailClosedMask()
            // Operator evidence counts as valid only with tracking, usable depth and a fine
            // surface from the current epoch.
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
            val maxViewBins = evidenceSnapshot.voxels.maxOfOrNull { it.viewDirectionBinCount } ?: 0
            val projectedRegions = maskFrame.projectedRegionCount
            val openPixels = maskFrame.openPixelCount
            // Example: 1000 open pixels in a 200x100 mask give 5.0 percent; a zero-sized mask
            // gives 0.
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
                projectedRegions,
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
                "projectedSamples=$projectedRegions " +
                "open=$openPixels " +
                "openPct=${"%.1f".format(Locale.US, openPercent)}"
            // Logged only when some value in the key changes.
            if (logKey != lastEligibleMaskLogSignature) {
                lastEligibleMaskLogSignature = logKey
                Log.i("ORISCENE_AR", "ORISCENE_AR action=ELIGIBLE_MASK $logKey")
            }
        }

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
            configuration = CoverageMaskConfiguration(
                downsampleFactor = nativeRevealConfiguration.downsampleFactor,
                maximumMaskPixels = nativeRevealConfiguration.maximumMaskPixels
            )
        )
        return EligibleDisplayMaskFrame(
            pixels = ByteArray(mask.pixelCount),
            width = mask.width,
            height = mask.height,
            valid = false,
            projectedRegionCount = 0,
            openPixelCount = 0
        )
    }

    /**
     * The origin is the first tracked pose since the last clear, and logging happens at most once
     * per second. abs(dot) treats q and -q as the same rotation, and the angle is 2·acos of it:
     * dot 1 gives 0°, dot 0.7071 gives 90°.
     */
    private fun logRevealCameraMotion(camera: Camera, tracking: Boolean) {
        if (!tracking) return
        val pose = camera.pose
        val t = pose.translation
        val q = pose.rotationQuaternion
        if (revealMotionOriginTranslation == null || revealMotionOriginQuaternion == null) {
            revealMotionOriginTranslation = t.copyOf()
            revealMotionOriginQuaternion = q.copyOf()
        }
        val now = SystemClock.elapsedRealtime()
        if (now - lastRevealMotionLogElapsedMs < 1_000L) return
        lastRevealMotionLogElapsedMs = now
        val originT = revealMotionOriginTranslation ?: return
        val dx = t[0] - originT[0]
        val dy = t[1] - originT[1]
        val dz = t[2] - originT[2]
        val baselineMeters = sqrt((dx * dx + dy * dy + dz * dz).toDouble())
        val originQ = revealMotionOriginQuaternion ?: return
        val dot = (
            q[0] * originQ[0] +
                q[1] * originQ[1] +
                q[2] * originQ[2] +
                q[3] * originQ[3]
        ).coerceIn(-1.0f, 1.0f)
        val rotationDegrees = 2.0 * acos(kotlin.math.abs(dot).toDouble()) * 180.0 / PI
        Log.i(
            "ORISCENE_AR",
            "ORISCENE_AR action=REVEAL_MOTION " +
                "baselineFromOrigin=${"%.3f".format(Locale.US, baselineMeters)} " +
                "rotationFromOrigin=${"%.1f".format(Locale.US, rotationDegrees)}"
        )
    }

    /**
     * Below Android Q there is no thermal status, so the label is unknown. Statuses are grouped
     * into nominal, fair, serious and critical.
     */
    private fun currentThermalStateLabel(): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return "unknown"
        val powerManager = context.getSystemService(PowerManager::class.java) ?: return "unknown"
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

    /**
     * Example: 256x192 depth gives a step of 12, so 4096 values are visited. p90 uses index
     * (n-1)·0.9, truncated, so 11 valid samples give index 9. Mean confidence averages only valid
     * sampled pixels that have a confidence value.
     */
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
        val step = maxOf(1, (depth.width * depth.height) / 4096)
        for (i in depth.depthMm.indices step step) {
            val mm = depth.depthMm[i]
            if (policy.isDepthSamplePhysicallyValid(mm)) {
                validDepths += mm / 1000.0f
                if (depth.confidenceAvailable) {
                    val conf = depth.confidence?.getOrNull(i)
                    if (conf != null) {
                        confidenceSum += conf
                        confidenceCount += 1
                    }
                }
            }
        }
        validDepths.sort()
        val medianDepth = validDepths.takeIf { it.isNotEmpty() }?.let { it[it.size / 2] }
        val p90Depth = validDepths.takeIf { it.isNotEmpty() }?.let { it[((it.size - 1) * 0.9).toInt()] }
        return DepthGeometryQuality.classify(
            validPixelCount = depth.validSamples,
            totalPixels = depth.width * depth.height,
            sampledVertexCount = sampledVertexCount,
            sampledValidVertices = sampledValidVertices,
            medianDepthMeters = medianDepth,
            p90DepthMeters = p90Depth,
            acceptedTriangleCount = acceptedTriangleCount,
            rejectedTriangleCount = rejectedTriangleCount,
            rawConfidenceAvailable = depth.confidenceAvailable,
            meanRawConfidence = if (confidenceCount > 0) confidenceSum.toFloat() / confidenceCount else null,
            trackingValid = trackingValid
        )
    }

    /**
     * The use block closes the point cloud, and absolute gets leave the buffer position unchanged.
     * Example: 1000 points with a cap of 192 give step 5, sampling indices 0, 5 and onward up to
     * 955, where the cap is reached. On an error, the points sampled so far are returned.
     */
    private fun acquirePointCloudPoints(frame: Frame): List<GeometryPoint> {
        val points = mutableListOf<GeometryPoint>()
        try {
            frame.acquirePointCloud().use { pointCloud ->
                val buffer = pointCloud.points
                val originalPosition = buffer.position()
                val originalLimit = buffer.limit()
                val remaining = buffer.remaining()
                // Each point is stored as four floats: x, y, z and confidence.
                val floatCount = remaining / 4
                val cap = MAX_POINT_CLOUD_POINTS
                val step = maxOf(1, floatCount / cap)
                var i = 0
                while (i < floatCount && points.size < cap) {
                    val base = i * 4
                    val x = buffer.get(base)
                    val y = buffer.get(base + 1)
                    val z = buffer.get(base + 2)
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

    /**
     * Bundle handed through publishedGeometry to the GL thread.
     */
    private data class PublishedGeometry(
        val mesh: LiveDepthMeshSnapshot,
        val renderMode: String,
        val fusion: SurfaceFusionSnapshot,
        val decision: GeometrySourceDecision,
        val worldFrame: WorldFrameContinuity,
        val qualityStyle: WireframeLineStyle
    )

    /**
     * Example: NOT_YET_AVAILABLE twice within 5 s logs once, while a different signature logs
     * immediately.
     */
    private fun logPointCloudDiagnostic(signature: String) {
        val now = SystemClock.elapsedRealtime()
        // Repeat the same signature at most once per interval.
        if (
            signature == lastPointCloudDiagnosticSignature &&
            now - lastPointCloudDiagnosticElapsedMs < POINT_CLOUD_DIAGNOSTIC_INTERVAL_MS
        ) {
            return
        }

        lastPointCloudDiagnosticElapsedMs = now
        lastPointCloudDiagnosticSignature = signature
        Log.i(
            "ORISCENE_GEOMETRY",
            "ORISCENE_GEOMETRY action=POINT_CLOUD_BUFFER " + signature
        )
    }

    private fun depthPointsFromSnapshot(
        depth: DepthFrameSnapshot
    ): List<GeometryPoint> = DepthSampleGate.sampleWorldPoints(depth, MAX_DEPTH_POINTS)

    /**
     * Example: 600 points with a maximum of 256 give stride 2 and take indices 0 to 510. 300
     * points give stride 1 and keep the first 256, dropping the tail. Lists at or under the
     * maximum are copied whole.
     */
    private fun sampleWorldPointsForEvidence(
        points: List<GeometryPoint>,
        maxPoints: Int
    ): List<GeometryPoint> {
        if (points.size <= maxPoints) {
            return points.toList()
        }
        val stride = maxOf(1, points.size / maxPoints)
        val sampled = ArrayList<GeometryPoint>(maxPoints)
        var index = 0
        while (index < points.size && sampled.size < maxPoints) {
            sampled.add(points[index])
            index += stride
        }
        return sampled
    }

    /**
     * Points are bucketed into 1.5 cm cells: x = 0.031 m gives round(2.07) = 2.0 in the key. A
     * later point replaces a cell's point only with strictly higher confidence, so primary points
     * win ties. Insertion order is kept, so primary cells come first before sampling.
     */
    private fun mergeObservedOverlayPoints(
        primary: List<GeometryPoint>,
        secondary: List<GeometryPoint>,
        maxPoints: Int
    ): List<GeometryPoint> {
        if (primary.isEmpty()) {
            return sampleWorldPointsForEvidence(secondary, maxPoints)
        }
        if (secondary.isEmpty()) {
            return sampleWorldPointsForEvidence(primary, maxPoints)
        }

        val merged = LinkedHashMap<String, GeometryPoint>(maxPoints.times(2))
        // Keeps the most confident point per grid cell.
        fun appendObservedOverlayPoints(
            points: List<GeometryPoint>
        ) {
            points.forEach { point ->
                val key =
                    "${round(point.x / OPERATOR_OVERLAY_CELL_SIZE_METERS)}:" +
                        "${round(point.y / OPERATOR_OVERLAY_CELL_SIZE_METERS)}:" +
                        "${round(point.z / OPERATOR_OVERLAY_CELL_SIZE_METERS)}"
                val existing = merged[key]
                if (existing == null || point.confidence > existing.confidence) {
                    merged[key] = point
                }
            }
        }
        appendObservedOverlayPoints(primary)
        appendObservedOverlayPoints(secondary)
        return sampleWorldPointsForEvidence(merged.values.toList(), maxPoints)
    }

    /**
     * Does nothing without a session or when nextDisplayGeometry returns null. The applied value
     * is kept so the next comparison starts from what ARCore last received.
     */
    private fun updateDisplayGeometry() {
        val activeSession = session ?: return
        val target = nextDisplayGeometry(
            appliedDisplayGeometry,
            displayRotation(),
            viewportWidth,
            viewportHeight
        ) ?: return
        activeSession.setDisplayGeometry(target.rotation, target.width, target.height)
        appliedDisplayGeometry = target
        displayGeometryUpdateCount += 1
    }

    /**
     * Falls back to rotation 0 while the view has no display.
     */
    private fun displayRotation(): Int = display?.rotation ?: 0

    /**
     * Reveal counts written by drawEligibleMaskOnGlThread and copied into frame summaries. The
     * defaults describe no tracking and nothing revealed.
     */
    private data class RevealDiagnostics(
        val trackingValid: Boolean = false,
        val depthValid: Boolean = false,
        val readyVoxelCount: Int = 0,
        val fieldReadyVoxelCount: Int = 0,
        val openedVoxelCount: Int = 0,
        val fineEligiblePointCount: Int = 0,
        val operatorEligiblePointCount: Int = 0,
        val operatorEmittedPointCount: Int = 0,
        val projectedSampleCount: Int = 0,
        val openPercent: Double = 0.0,
        val maximumObservationCount: Int = 0,
        val maximumBaselineMeters: Double = 0.0,
        val maximumViewAngleDegrees: Double = 0.0,
        val maximumViewDirectionBins: Int = 0
    )
}
