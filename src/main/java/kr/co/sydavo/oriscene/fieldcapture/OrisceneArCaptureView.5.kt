package kr.co.sydavo.oriscene.fieldcapture

import android.content.Context
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import com.google.ar.core.RecordingConfig
import com.google.ar.core.RecordingStatus
import com.google.ar.core.Session
import com.google.ar.core.exceptions.RecordingFailedException
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.views.ExpoView
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class OrisceneArCaptureView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext), GLSurfaceView.Renderer {
  private lateinit var mainHandler: Handler

  private var session: Session? = null
  @Volatile private var sessionResumed = false
  private var recordPromise: Promise? = null
  private var recordingFile: File? = null
  private var arEvidenceWriter: ArEvidenceWriter? = null
  private var journalSessionId: String? = null
  private var journalSegmentIndex: Int = 0
  private var physicalChunkIndex: Int = 0
  private var logicalMaxDurationSeconds: Long = 0L
  private lateinit var runtimeCounters: CaptureArRuntimeCounters
  private var lastDepthUsable: Boolean = false
  private lateinit var poseGate: PoseDiscontinuityGate
  private lateinit var geometryQueue: GeometryAnalysisQueue
  private lateinit var lastGeometryDecision: GeometrySourceDecision
  @Volatile private var chunkRecordingRequestElapsedRealtimeNs: Long = 0L
  @Volatile private var chunkRecordingStartElapsedRealtimeNs: Long = 0L
  @Volatile private var chunkRecordingStopElapsedRealtimeNs: Long = 0L
  @Volatile private var chunkRecordingStartUptimeNs: Long = 0L
  @Volatile private var chunkRecordingStartUtcMs: Long = 0L
  @Volatile private var chunkRecordingStartAnchorUncertaintyNs: Long = 0L
  @Volatile private var chunkFirstCameraTimestampNs: Long = 0L
  @Volatile private var chunkLastCameraTimestampNs: Long = 0L
  @Volatile private var chunkCameraFrameCount: Long = 0L
  @Volatile private var chunkCameraTimestampRegressionCount: Long = 0L
  private lateinit var chunkRecordingStartEvidence: ConcurrentHashMap<Int, ChunkRecordingStartEvidence>
  @Volatile private var previousChunkLastCameraTimestampNs: Long = 0L
  @Volatile private var previousChunkStopElapsedRealtimeNs: Long = 0L
  private lateinit var automaticStop: Runnable
  private lateinit var chunkRotateRunnable: Runnable

  private fun stopRecordingOnGlThread(trigger: CaptureStopTrigger) {
    val promise = recordPromise
    // A normal stop needs a pending promise to resolve, but a chunk rotation has none of its own
    // and goes ahead without one.
    if (promise == null && trigger != CaptureStopTrigger.CHUNK_ROTATE) return
    // A rotation with no open file has nothing to close, for example when startRecording threw
    // before recordingFile was set.
    if (recordingFile == null && trigger == CaptureStopTrigger.CHUNK_ROTATE) return
    // Take these values now because the fields below are cleared, and the next chunk may overwrite
    // them, before the background thread reads them.
    val file = recordingFile
    val evidenceWriter = arEvidenceWriter
    val journalId = journalSessionId
    val logicalSegment = journalSegmentIndex
    val chunkIndex = physicalChunkIndex
    // The stop time is taken before stopRecording, so it falls before the recorder actually
    // closes.
    chunkRecordingStopElapsedRealtimeNs = SystemClock.elapsedRealtimeNanos()
    val cameraFirstNs = chunkFirstCameraTimestampNs
    val cameraLastNs = chunkLastCameraTimestampNs
    val cameraFrames = chunkCameraFrameCount
    val cameraRegressions = chunkCameraTimestampRegressionCount
    val startElapsedNs = chunkRecordingStartElapsedRealtimeNs
    val stopElapsedNs = chunkRecordingStopElapsedRealtimeNs
    if (trigger != CaptureStopTrigger.CHUNK_ROTATE) {
      CaptureRuntimeState.beginFinalizing()
    }
    // The journal is marked STOPPING before the recorder is touched, so an interrupted stop still
    // leaves a record of the video path.
    if (journalId != null) {
      CapturePendingJournal.write(
        filesDir = context.filesDir,
        sessionId = journalId,
        segmentIndex = logicalSegment,
        chunkIndex = chunkIndex,
        state = CaptureJournalState.STOPPING,
        videoFilePath = file?.absolutePath,
      )
    }
    try {
      val activeSession = session
      // stopRecording is only called while the status is OK. A failure is logged rather than
      // thrown, so the state below is still cleared and finalizing still runs.
      if (activeSession?.getRecordingStatus() == RecordingStatus.OK) {
        activeSession.stopRecording()
      }
    } catch (error: Exception) {
      Log.w("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=RECORD_STOP_SESSION_WARN", error)
    }
    // A rotation keeps the promise so the final stop can still resolve it.
    if (trigger != CaptureStopTrigger.CHUNK_ROTATE) recordPromise = null
    recordingFile = null
    arEvidenceWriter = null
    Log.i(
      "ORISCENE_CAPTURE",
      "ORISCENE_CAPTURE action=CHUNK_STOPPED chunkIndex=$chunkIndex logicalSegmentIndex=$logicalSegment trigger=${trigger.name}",
    )
    // Closing the chunk runs on its own thread so the GL thread is not blocked.
    Thread(
      {
        if (trigger == CaptureStopTrigger.CHUNK_ROTATE) {
          rotatePhysicalChunkOffGlThread(
            file = file,
            arEvidenceWriter = evidenceWriter,
            journalId = journalId,
            logicalSegment = logicalSegment,
            chunkIndex = chunkIndex,
            startElapsedNs = startElapsedNs,
            stopElapsedNs = stopElapsedNs,
            cameraFirstNs = cameraFirstNs,
            cameraLastNs = cameraLastNs,
            cameraFrames = cameraFrames,
            cameraRegressions = cameraRegressions,
          )
        } else {
          // This is non-null because a non-rotate stop with no promise returned at the top.
          finalizeRecordingEvidence(
            promise = promise!!,
            file = file,
            arEvidenceWriter = evidenceWriter,
            trigger = trigger,
            journalId = journalId,
            logicalSegment = logicalSegment,
            chunkIndex = chunkIndex,
            startElapsedNs = startElapsedNs,
            stopElapsedNs = stopElapsedNs,
            cameraFirstNs = cameraFirstNs,
            cameraLastNs = cameraLastNs,
            cameraFrames = cameraFrames,
            cameraRegressions = cameraRegressions,
          )
        }
      },
      "oriscene-capture-finalize",
    ).start()
  }

  private fun scheduleRecordingTimers(resetLogicalMax: Boolean) {
    // Only one rotation may be pending, so the old one is removed before re-posting.
    mainHandler.removeCallbacks(chunkRotateRunnable)
    mainHandler.postDelayed(chunkRotateRunnable, CaptureVideoChunkConfig.chunkDurationMs())
    // A rotation passes false so new chunks do not extend the total run. For example, 600 seconds
    // schedules the automatic stop after 600_000 ms.
    if (resetLogicalMax) {
      mainHandler.removeCallbacks(automaticStop)
      mainHandler.postDelayed(automaticStop, logicalMaxDurationSeconds * 1_000L)
    }
  }

  @Throws(RecordingFailedException::class, FileNotFoundException::class)
  private fun beginMp4RecordingOnGlThread(resetWorldGate: Boolean) {
    val activeSession = session ?: throw IllegalStateException("AR session is not ready.")
    // Recording is only started on a resumed session.
    if (!sessionResumed) throw IllegalStateException("AR session is paused.")
    val directory = File(context.cacheDir, "oriscene-ar").apply { mkdirs() }
    val file = File(directory, "capture-${UUID.randomUUID()}.mp4")
    val configuration =
      RecordingConfig(activeSession)
        .setMp4DatasetUri(Uri.fromFile(file))
        .setAutoStopOnPause(false)
        .setRecordingRotation(recordingRotationDegrees(displayRotation()))
    chunkRecordingRequestElapsedRealtimeNs = SystemClock.elapsedRealtimeNanos()
    val startElapsedBefore = SystemClock.elapsedRealtimeNanos()
    val startUptimeBefore = System.nanoTime()
    val startUtcBefore = System.currentTimeMillis()
    activeSession.startRecording(configuration)
    val startElapsedAfter = SystemClock.elapsedRealtimeNanos()
    // The file is recorded only after startRecording returns, so a throwing start leaves it null.
    recordingFile = file
    // The start anchor is the midpoint of the startRecording call; its duration is the uncertainty.
    chunkRecordingStartElapsedRealtimeNs =
      startElapsedBefore + ((startElapsedAfter - startElapsedBefore) / 2L)
    // Uptime and UTC are sampled before the call, not at its midpoint.
    chunkRecordingStartUptimeNs = startUptimeBefore
    chunkRecordingStartUtcMs = startUtcBefore
    // For example, before = 1_000 and after = 5_000 give an anchor of 3_000 and an uncertainty of
    // 4_000 ns.
    chunkRecordingStartAnchorUncertaintyNs = (startElapsedAfter - startElapsedBefore).coerceAtLeast(0L)
    // Kept per chunk index so the start evidence is still there when that chunk is finalized.
    chunkRecordingStartEvidence[physicalChunkIndex] =
      ChunkRecordingStartEvidence(
        requestElapsedRealtimeNs = chunkRecordingRequestElapsedRealtimeNs,
        startElapsedRealtimeNs = chunkRecordingStartElapsedRealtimeNs,
        startUptimeNs = chunkRecordingStartUptimeNs,
        startUtcMs = chunkRecordingStartUtcMs,
        anchorUncertaintyNs = chunkRecordingStartAnchorUncertaintyNs,
      )
    // Per-chunk counters start from zero for every chunk, including rotations.
    chunkRecordingStopElapsedRealtimeNs = 0L
    chunkFirstCameraTimestampNs = 0L
    chunkLastCameraTimestampNs = 0L
    chunkCameraFrameCount = 0L
    chunkCameraTimestampRegressionCount = 0L
    // Only a fresh start resets pose and geometry state; a rotation keeps continuity across
    // chunks.
    if (resetWorldGate) {
      runtimeCounters.reset()
      poseGate.reset()
      geometryQueue.clear()
      previousChunkLastCameraTimestampNs = 0L
      previousChunkStopElapsedRealtimeNs = 0L
    }
    CaptureRuntimeState.setPhase(CaptureRuntimePhase.RECORDING)
    // Missing depth only produces a warning; video recording continues.
    if (!lastDepthUsable) {
      Log.w(
        "ORISCENE_CAPTURE",
        "ORISCENE_CAPTURE action=RECORD_START_DEPTH_WARNING depthUsable=false geometrySource=${lastGeometryDecision.source.wireValue} note=video_continues_without_ready_depth",
      )
    }
    // The AR sidecar shares the video's base name in the same directory.
    val arFile = File(directory, "${file.nameWithoutExtension}.ar.ndjson")
    arEvidenceWriter = ArEvidenceWriter(arFile)
    journalSessionId?.let { journalId ->
      CapturePendingJournal.write(
        filesDir = context.filesDir,
        sessionId = journalId,
        segmentIndex = journalSegmentIndex,
        chunkIndex = physicalChunkIndex,
        state = CaptureJournalState.RECORDING,
        videoFilePath = file.absolutePath,
        arCacheFilePath = arFile.absolutePath,
        chunkRecordingRequestElapsedRealtimeNs = chunkRecordingRequestElapsedRealtimeNs.toString(),
        chunkRecordingStartElapsedRealtimeNs = chunkRecordingStartElapsedRealtimeNs.toString(),
        chunkRecordingStartUptimeNs = chunkRecordingStartUptimeNs.toString(),
        chunkRecordingStartUtcMs = chunkRecordingStartUtcMs,
        chunkRecordingStartAnchorUncertaintyNs = chunkRecordingStartAnchorUncertaintyNs.toString(),
      )
    }
  }

  private fun emitPhysicalChunkClosed(
    video: File?,
    chunkIndex: Int,
    segmentIndex: Int,
    sessionId: String,
  ) {
    // A missing or empty video produces no event.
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

}
