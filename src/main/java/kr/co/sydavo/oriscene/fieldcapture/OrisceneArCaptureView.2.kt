package kr.co.sydavo.oriscene.fieldcapture

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.google.ar.core.Camera
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.NotYetAvailableException
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.views.ExpoView
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class OrisceneArCaptureView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext), GLSurfaceView.Renderer {
  @Volatile
  private var destroyed = false
  private var cameraReadySent = false
  private var recordPromise: Promise? = null
  private var recordingFile: File? = null
  private var arEvidenceWriter: ArEvidenceWriter? = null
  private var arStatusSequence = 0L
  private var lastArStatusTimestampNs = 0L
  /** Camera timestamp telemetry for the current chunk. */
  @Volatile
  private var chunkFirstCameraTimestampNs = 0L
  @Volatile
  private var chunkLastCameraTimestampNs = 0L
  @Volatile
  private var chunkCameraFrameCount = 0L

  @Volatile
  private var chunkCameraTimestampRegressionCount = 0L
  private var journalSessionId: String? = null
  private var journalSegmentIndex: Int = 0
  private var physicalChunkIndex: Int = 0
  private var logicalMaxDurationSeconds: Long = 1800L
  private val completedPhysicalChunks = mutableListOf<Map<String, Any?>>()
  private val chunkRecordingStartEvidence = ConcurrentHashMap<Int, ChunkRecordingStartEvidence>()
  private val rotateInspectPending = AtomicInteger(0)
  private val rotateInspectGate = Any()
  private var pendingStopTrigger = CaptureStopTrigger.USER

  private val glView = GLSurfaceView(context)
  private val mainHandler = Handler(Looper.getMainLooper())
  private val performance = CapturePerformanceMonitor()

  private var session: Session? = null
  @Volatile
  private var sessionResumed = false
  private var consecutiveFrameErrors = 0
  private var guidanceDisabled = false
  private var lastGeometryDecision: GeometrySourceDecision = GeometrySourceDecision()
  private var backgroundRenderer: CameraBackgroundRenderer? = null
  private var surfaceRenderer: SurfacePointRenderer? = null
  private var meshRenderer: LiveDepthMeshRenderer? = null
  private val nativeRevealSession: NativeRevealSession? = NativeRevealBridge.getInstance()
  private var eligibleMaskOverlay: EligibleMaskOverlay? = null
  private var pointCloudOverlayRenderer: ArCorePointCloudOverlayGlRenderer? = null
  @Volatile
  private var showArCorePoints: Boolean = true
  private var meshGpuDirty = false
  private var overlayPointCloudVertices: FloatArray? = null
  /** Keeps the point overlay drawn even while ARCore points are hidden. */
  @Volatile
  private var forceCloseRangePointOverlay: Boolean = false
  private var lastProcessedFrameTimestampNs = 0L
  private var lastDrawFrameStartedNs = 0L
  private var lastDrawFrameMs: Double? = null
  private var lastPointOverlayRefreshElapsedMs = 0L

  @Volatile
  private var liveMeshDisplayOptions: LiveMeshDisplayOptions = LiveMeshDisplayOptions()

  @Volatile
  private var liveMeshGuideMode: LiveMeshGuideMode = LiveMeshGuideMode.POINTS
  @Volatile
  private var lastMeshAdaptive: LiveMeshAdaptiveResult? = null
  private var screenGridOverlay: ScreenGridOverlay? = null
  private var lastEligibleMaskLogSignature: String? = null
  private var lastEligibleMaskFrame: EligibleDisplayMaskFrame? = null
  private var viewportWidth = 1
  private var viewportHeight = 1
  private val geometryLock = Any()

  private val surfaceFusion = SurfaceFusionEngine()

  private val meshSession = WorldMeshSessionController()
  private var lastMeshSnapshot: LiveDepthMeshSnapshot? = null
  private var lastRenderMode: String? = null

  /**
   * Fires when the logical max duration elapses; it stops with MAX_DURATION rather than rotating
   * to another chunk.
   */
  private val automaticStop =
    Runnable {
      stopRecordingOnGlThread(CaptureStopTrigger.MAX_DURATION)
    }

  /** CHUNK_ROTATE after each physical segment (UI thread timer). */
  private val chunkRotateRunnable =
    Runnable {
      // Blocked or low-tier devices skip the rotation but reschedule the timers, so the current
      // segment keeps recording and the check runs again later.
      val capabilities = CaptureCapabilityRegistry.detectDeviceCapabilities(context)
      if (capabilities.fullCaptureBlocked) {
        Log.w(
          "ORISCENE_CAPTURE",
          "ORISCENE_CAPTURE action=CHUNK_ROTATE_SKIPPED reason=FULL_CAPTURE_BLOCKED",
        )
        scheduleRecordingTimers(reschedule = true)
        return@Runnable
      }
      if (capabilities.reasons.contains("LOW_TIER_RECORD_STOP")) {
        Log.w(
          "ORISCENE_CAPTURE",
          "ORISCENE_CAPTURE action=CHUNK_ROTATE_SKIPPED reason=LOW_TIER_RECORD_STOP",
        )
        scheduleRecordingTimers(reschedule = true)
        return@Runnable
      }
      val chunkSeconds = CaptureVideoChunkConfig.chunkSeconds()
      // A non-positive chunk length disables rotation entirely, with no reschedule.
      if (chunkSeconds <= 0) return@Runnable
      if (recordPromise == null || arEvidenceWriter == null) return@Runnable
      // Only rotate from the USER state. Any other pending trigger means a stop is already on its
      // way, and a second stop must not be queued.
      if (pendingStopTrigger != CaptureStopTrigger.USER) return@Runnable
      // Set on the UI thread before queueing, so a stopRecording() call that races in sees
      // CHUNK_ROTATE and keeps the max-duration timer.
      pendingStopTrigger = CaptureStopTrigger.CHUNK_ROTATE
      glView.queueEvent {
        stopRecordingOnGlThread(CaptureStopTrigger.CHUNK_ROTATE)
      }
    }

  fun setShowArCorePoints(enabled: Boolean) {
    showArCorePoints = enabled
    if (!enabled && !forceCloseRangePointOverlay) {
      // An empty array rather than null, so the hidden state is distinct from "never filled". The
      // close-range override keeps the vertices when it is on.
      overlayPointCloudVertices = FloatArray(0)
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

  fun setLiveMeshGuideMode(mode: String) {
    val next = LiveMeshGuideMode.fromWire(mode)
    val prev = liveMeshGuideMode
    liveMeshGuideMode = next
    // Mask caches only matter in completion-reveal mode. Dropping them here avoids a stale mask
    // when that mode is entered again.
    if (!next.showsCompletionReveal()) {
      lastEligibleMaskFrame = null
      lastEligibleMaskLogSignature = null
    }
    android.util.Log.i(
      "ORISCENE_AR",
      "ORISCENE_AR action=DISPLAY_MODE_CHANGE from=${prev.name} to=${next.name} " +
        "completionReveal=${next.showsCompletionReveal()} grid=${next.showsScreenGrid()}",
    )
    // Invalidate the cached overlay and redraw at once
    glView.requestRender()
    synchronized(geometryLock) {
      lastMeshSnapshot = overlaySnapshot(null)
      lastRenderMode = renderModeForSnapshot(lastMeshSnapshot, true)
      meshGpuDirty = true
    }
  }

  fun setLiveMeshLineWidth(width: Double) {
    liveMeshDisplayOptions =
      liveMeshDisplayOptions.copy(
        lineWidthPx = normalizeLiveMeshLineWidthPx(width),
      ).normalized()
    applyLiveMeshDisplayOptionsOnGlThread()
  }

  private fun applyLiveMeshDisplayOptionsOnGlThread() {
    // Read once so the GL thread applies the options as they were when queued, not whatever a
    // later setter wrote.
    val opts = liveMeshDisplayOptions
    glView.queueEvent {
      meshRenderer?.setDisplayOptions(opts)
    }
  }

  private fun applyLiveMeshAdaptiveOnGlThread() {
    val nowNs = SystemClock.elapsedRealtimeNanos()
    val perf = performance.snapshot(nowNs)
    val adaptive =
      LiveMeshAdaptivePolicy.evaluate(
        LiveMeshAdaptiveInput(
          requestedOptions = liveMeshDisplayOptions,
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
   * The overlay draws if either flag is set. Hiding ARCore points alone does not hide it while the
   * close-range override is on.
   */
  private fun shouldDrawPointCloudOverlay(): Boolean = showArCorePoints || forceCloseRangePointOverlay

  fun setCaptureSessionId(sessionId: String?) {
    // Blank ids are treated as no id.
    val next = sessionId?.takeIf { it.isNotBlank() }
    val prev = journalSessionId
    // Geometry is cleared only when switching between two real ids. Binding the first id, or
    // unbinding, keeps the existing geometry.
    if (prev != null && next != null && prev != next) {
      // Clear the previous session's geometry before adopting the new id
      glView.queueEvent {
        meshSession.checkpoint("CROSS_SESSION_CLEAR")
        clearWorldGeometry(reason = "CROSS_SESSION_CLEAR")
      }
    }
    // A null id leaves journalSessionId unchanged, but meshSession is still told null below.
    if (next != null) {
      journalSessionId = next
    }
    meshSession.setSessionId(next)
    // Queued after the clear above, so the GL thread clears the old session before reloading for
    // the new one.
    if (next != null) {
      glView.queueEvent {
        applyMeshReloadOnGlThread(reason = "CAPTURE_SESSION_BOUND")
      }
    }
  }

  fun record(
    options: Map<String, Any?>,
    promise: Promise,
  ) {
    // Only one recording at a time; a second call is rejected without touching the active one.
    if (recordPromise != null) {
      promise.reject("AR_RECORDING_ACTIVE", "AR recording is already active.", null)
      return
    }
    recordPromise = promise
    // A missing or non-numeric maxDuration falls back to 1800 s, which is 30 minutes.
    logicalMaxDurationSeconds = (options["maxDuration"] as? Number)?.toLong() ?: 1_800L
    journalSessionId = (options["sessionId"] as? String)?.takeIf { it.isNotBlank() }
    if (journalSessionId != null) {
      meshSession.setSessionId(journalSessionId)
    }
    journalSegmentIndex = (options["segmentIndex"] as? Number)?.toInt() ?: 0
    physicalChunkIndex = 0
    completedPhysicalChunks.clear()
    chunkRecordingStartEvidence.clear()
    // Resets the pending rotate count under the gate and wakes every waiter, so nothing stays
    // blocked on counts left from a previous recording.
    synchronized(rotateInspectGate) {
      rotateInspectPending.set(0)
      @Suppress("ObjectMethodAsLock")
      (rotateInspectGate as Object).notifyAll()
    }
    pendingStopTrigger = CaptureStopTrigger.USER
    glView.queueEvent {
      try {
        applyMeshReloadOnGlThread(reason = "RECORD_START")
        beginMp4RecordingOnGlThread(resetWorldGate = true)
        scheduleRecordingTimers(reschedule = true)
        Log.i(
          "ORISCENE_CAPTURE",
          "ORISCENE_CAPTURE action=RECORD_START chunkSeconds=${CaptureVideoChunkConfig.chunkSeconds()}",
        )
      } catch (error: Exception) {
        // A failed start rolls back all recording state and rejects the caller's promise, so
        // record() can be called again.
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
    // During a chunk rotation the max-duration timer is kept, so the logical limit spans all
    // physical chunks.
    if (pendingStopTrigger != CaptureStopTrigger.CHUNK_ROTATE) {
      mainHandler.removeCallbacks(automaticStop)
    }
    mainHandler.removeCallbacks(chunkRotateRunnable)
    // pendingStopTrigger is read when the GL thread runs the lambda, not when it is queued.
    glView.queueEvent { stopRecordingOnGlThread(pendingStopTrigger) }
  }

  fun destroy() {
    // Idempotent: onDetachedFromWindow and callers may both call destroy().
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

    // Waits at most 1 s for the GL thread. onPause() then runs even if the queued stop and close
    // have not finished.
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
    glView.onResume()
  }

  override fun onDetachedFromWindow() {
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
    // Same bounded wait, 750 ms, so backgrounding never blocks the UI thread indefinitely.
    latch.await(750, TimeUnit.MILLISECONDS)
    glView.onPause()
  }

  override fun onSurfaceCreated(
    unused: GL10?,
    config: EGLConfig?,
  ) {
    GLES20.glClearColor(0f, 0f, 0f, 1f)
    // A new surface means a new GL context, so all GL renderers are recreated. The mesh renderer
    // stays null in this lightweight mode.
    backgroundRenderer = CameraBackgroundRenderer()
    surfaceRenderer = null
    meshRenderer = null
    eligibleMaskOverlay = EligibleMaskOverlay()
    screenGridOverlay = ScreenGridOverlay()
    pointCloudOverlayRenderer = ArCorePointCloudOverlayGlRenderer()
    meshGpuDirty = false
    android.util.Log.i(
      "ORISCENE_AR",
      "ORISCENE_AR action=LIGHTWEIGHT_REVEAL_INIT meshRenderer=0 pointOverlay=1 gpuOcclusion=0",
    )

    val revealSession = nativeRevealSession
    if (revealSession != null) {
      android.util.Log.i("ORISCENE_AR", "ORISCENE_AR action=NATIVE_REVEAL_READY version=${revealSession.getVersion()}")
    } else {
      val bridgeError = NativeRevealBridge.getUnavailableReason()
      android.util.Log.e(
        "ORISCENE_AR",
        "ORISCENE_AR action=NATIVE_REVEAL_UNAVAILABLE reason=${bridgeError ?: "create_failed"}",
      )
    }

    initializeSessionOnGlThread()
  }

  override fun onSurfaceChanged(
    unused: GL10?,
    width: Int,
    height: Int,
  ) {
    // Clamped to at least 1 so a zero-sized surface never yields a zero viewport dimension.
    viewportWidth = width.coerceAtLeast(1)
    viewportHeight = height.coerceAtLeast(1)
    GLES20.glViewport(0, 0, viewportWidth, viewportHeight)
    meshRenderer?.setViewportSize(viewportWidth, viewportHeight)
    screenGridOverlay?.setViewport(viewportWidth, viewportHeight)
    updateDisplayGeometry()
  }

  override fun onDrawFrame(unused: GL10?) {
    // Clear first, so a missing or paused session still presents a black frame rather than stale
    // contents.
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
    val activeSession = session ?: return
    if (destroyed || !sessionResumed) {
      return
    }

    val drawStartedNs = SystemClock.elapsedRealtimeNanos()
    try {
      updateDisplayGeometry()
      val frame = activeSession.update()
      val camera = frame.camera
      // Reset only after a successful update(), so the counter tracks back-to-back failures.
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

      val view = FloatArray(16)
      val projection = FloatArray(16)
      camera.getViewMatrix(view, 0)
      // ARCore works in meters, so the clip range is 5 cm to 100 m.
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
        // Vertices refresh at most every 100 ms, about 10 times a second. The cached vertices are
        // still drawn every frame.
        if (overlayNowMs - lastPointOverlayRefreshElapsedMs >= 100L) {
          refreshPointCloudOverlayOnGlThread(frame, camera)
          lastPointOverlayRefreshElapsedMs = overlayNowMs
        }
        pointCloudOverlayRenderer?.draw(view, projection)
      }

      val sessionUpdatedTimestamp = frame.timestamp
      // Drawing above runs on every callback. Pose history, chunk telemetry and analysis run only
      // once per new camera timestamp.
      if (!isFreshArFrame(lastProcessedFrameTimestampNs, sessionUpdatedTimestamp)) {
        return
      }
      lastProcessedFrameTimestampNs = sessionUpdatedTimestamp

      if (camera.trackingState == TrackingState.TRACKING) {
        pushArPoseHistory(frame, camera)
        syncMeshWorldAnchor(frame, camera)
        evaluateWorldFrameContinuityFromAnchor()
      }
      if (recordingFile != null && frame.timestamp > 0L) {
        // Zero marks "no frame yet in this chunk", so the first frame with a timestamp sets the
        // start.
        if (chunkFirstCameraTimestampNs <= 0L) {
          chunkFirstCameraTimestampNs = frame.timestamp
        }
        // A timestamp lower than the previous one is counted, not rejected; the frame is still
        // recorded as last.
        if (chunkLastCameraTimestampNs > 0L && frame.timestamp < chunkLastCameraTimestampNs) {
          chunkCameraTimestampRegressionCount++
        }
        chunkLastCameraTimestampNs = frame.timestamp
        chunkCameraFrameCount++
      }
      performance.onFrame()
      emitArStatusIfDue(frame, camera)
      if (!guidanceDisabled) {
        submitGeometryAnalysisIfDue(frame, camera)
      }
    } catch (e: NotYetAvailableException) {
      val reason = "NotYetAvailable"
      val snap = lastGeometryDecision
      Log.w("ORISCENE_AR", "ORISCENE_AR class=FRAME_TRANSIENT code=$reason geometryExists=${snap.geometryExists}")
    } catch (error: Exception) {
      handleTransientFrameError(error)
    } finally {
      // Nanoseconds to fractional milliseconds; for example, 16_700_000 ns becomes 16.7 ms. It is
      // recorded even when the frame threw, and it feeds the adaptive mesh policy.
      lastDrawFrameMs = (SystemClock.elapsedRealtimeNanos() - drawStartedNs) / 1_000_000.0
      lastDrawFrameStartedNs = drawStartedNs
    }
  }

  private fun emitArStatusIfDue(
    frame: Frame,
    camera: Camera,
  ) {
    if (!shouldEmitLiveBridgeEvents(destroyed, sessionResumed)) {
      return
    }
    // Throttled to one status every 400 ms of camera time, at most 2.5 per second. The first frame
    // always emits because the last timestamp starts at 0.
    if (lastArStatusTimestampNs != 0L &&
      frame.timestamp - lastArStatusTimestampNs < 400_000_000L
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
    if (destroyed) {
      return
    }
    if (requireLiveSession && !shouldEmitLiveBridgeEvents(destroyed, sessionResumed)) {
      return
    }
    if (shouldPostBridgeEventsViaMainHandler()) {
      mainHandler.post {
        // destroyed is checked again because destroy() may run between posting and execution on
        // the main thread.
        if (!destroyed) {
          emit()
        }
      }
    } else {
      emit()
    }
  }
}
