package kr.co.sydavo.oriscene.fieldcapture

import android.content.Context
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import com.google.ar.core.Camera
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import expo.modules.kotlin.views.ExpoView
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

class OrisceneArCaptureView(context: Context) :
  ExpoView(context),
  GLSurfaceView.Renderer {
  private var session: Session? = null
  /**
   * Volatile because processGeometryJob may read these on the geometry worker thread.
   */
  @Volatile private var sessionResumed = false
  @Volatile private var destroyed = false

  private val geometryProvider = QuickGeometryProvider()
  private val surfaceFusion = SurfaceFusionEngine()
  private val poseGate = PoseDiscontinuityGate()
  private val performance = CapturePerformanceMonitor()
  private val runtimeCounters = CaptureArRuntimeCounters()
  /**
   * Capacity 1 keeps only the newest pending job; older ones are dropped instead of queued.
   */
  private val geometryQueue = GeometryAnalysisQueue(capacity = 1)
  private var geometryWorkerHandler: Handler? = null
  private val geometryLock = Any()
  /**
   * Atomic references let the worker publish results that other threads read without taking
   * geometryLock.
   */
  private val publishedWorldPoints = AtomicReference<List<GeometryPoint>>(emptyList())
  private val evidenceQualityPipeline = EvidenceQualityPipeline()
  private val publishedQualityStyle = AtomicReference(WireframeLineStyles.from(EvidenceQualitySnapshot.Empty))
  private val fineRevealEvidence = FineRevealEvidence()
  private val publishedFineRevealSurface =
    AtomicReference(FineRevealSurfaceSnapshot(emptyList(), 0, 0, 0, 0, 0, GpuOcclusionCompatibility.UnknownOnNewArchitecture))
  private var analysisEnabled = false
  /**
   * Long.MAX_VALUE acts as the "analysis off" marker checked before each frame.
   */
  private var analysisIntervalMs = Long.MAX_VALUE
  private val chunkRecordingStartEvidence = ConcurrentHashMap<Int, ChunkRecordingStartEvidence>()
  private var lastAnalysisMs = 0L
  private var lastDepthUsable = false
  private var lastPointCloudCount = 0
  private var lastDepthValidSampleCount = 0
  private var lastDepthTimestampNs = 0L
  private var lastDepthAcquisitionMode: DepthAcquisitionMode? = null
  private var lastDepthConfidenceAvailable = false
  private var lastPoseValid = false
  private var lastWorldFrameState = WorldFrameContinuity.UNINITIALIZED_DEPTH
  private var lastGeometryDecision = GeometrySourceSelector.decide(
    arAvailable = false,
    depthUsable = false,
    pointCloudUsable = false,
    backgroundDepthPriorExists = false,
  )
  private var lastDepthConfidenceProvenance = DepthConfidenceProvenance.NO_CONFIDENCE
  private var lastDepthGeometryQuality = DepthGeometryQuality.unavailable(false)
  private var lastIntegratedRawDepthTimestampNs = 0L
  private val arPoseHistory = ArPoseHistory()
  private var lastDiagnosticsMs = 0L

  /**
   * Builds the per-chunk payload map. Numeric timestamps and counts are passed as strings, and the
   * start UTC time as a double.
   */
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
    val startEvidence = chunkRecordingStartEvidence[chunkIndex]
    // Non-positive timestamps are sent as null rather than 0. Start time prefers the captured
    // start evidence for this chunk and falls back to the passed value. Anchor uncertainty keeps
    // 0, since only negatives mean unknown.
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
   * the single-slot geometry queue. It also refreshes the last* diagnostic fields used in frame
   * summaries.
   */
  private fun submitGeometryAnalysisIfDue(frame: Frame, camera: Camera) {
    val now = SystemClock.elapsedRealtime()
    // The thermal-derived interval can only lengthen the configured one, never shorten it.
    val effectiveIntervalMs = maxOf(
      analysisIntervalMs,
      lightweightRevealAnalysisIntervalMs(currentThermalStateLabel()),
    )
    // Long.MAX_VALUE in analysisIntervalMs means analysis is off, even when analysisEnabled is
    // true. Every skipped frame counts as a dropped analysis.
    if (!analysisEnabled || analysisIntervalMs == Long.MAX_VALUE || now - lastAnalysisMs < effectiveIntervalMs) {
      performance.onAnalysisDropped()
      return
    }
    // The throttle clock advances before the duplicate-depth check, so a frame dropped below still
    // uses up this interval.
    lastAnalysisMs = now
    val started = SystemClock.elapsedRealtimeNanos()
    val tracking = camera.trackingState == TrackingState.TRACKING
    val pose = camera.pose
    val depth = if (tracking) {
      DepthFrameSnapshotFactory.acquire(
        frame = frame,
        camera = camera,
        backgroundAnalysis = true,
        cameraPoseHistory = arPoseHistory,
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
    // The raw-depth timestamp is recorded only after the duplicate check passes, so the same depth
    // frame is integrated once.
    if (depth?.acquisitionMode == DepthAcquisitionMode.RAW_DEPTH && depth.depthTimestampNs > 0L) {
      lastIntegratedRawDepthTimestampNs = depth.depthTimestampNs
    }
    // A non-positive depth timestamp leaves the last known timestamp unchanged.
    depth?.depthTimestampNs?.takeIf { it > 0L }?.let { lastDepthTimestampNs = it }
    lastDepthConfidenceAvailable = depth?.confidenceAvailable == true
    lastDepthConfidenceProvenance = depth?.confidenceProvenance ?: DepthConfidenceProvenance.NO_CONFIDENCE
    lastDepthAcquisitionMode = depth?.acquisitionMode
    val depthUsable = DepthSampleGate.snapshotIsUsable(depth)
    // The point cloud is fetched only as a fallback when tracking has no usable depth.
    val pointCloudPoints = if (tracking && !depthUsable) {
      acquirePointCloudPoints(frame)
    } else {
      emptyList()
    }
    val pointCloudUsable = pointCloudPoints.isNotEmpty()
    // lastWorldFrameState is not updated in this method, so pose validity depends on the
    // continuity state recorded before this frame.
    val poseValid = tracking && lastWorldFrameState != WorldFrameContinuity.WORLD_FRAME_JUMP
    lastPoseValid = poseValid
    lastPointCloudCount = pointCloudPoints.size
    lastDepthUsable = depthUsable
    lastDepthValidSampleCount = depth?.validSamples ?: 0
    // While tracking with no depth snapshot, the previous quality classification is kept. It is
    // reset only when tracking is lost.
    if (depth != null) {
      lastDepthGeometryQuality = classifyDepthSnapshotQuality(
        depth = depth,
        worldFrameContinuity = tracking && poseValid,
        residualCount = 0,
        staleDepthMs = 0,
      )
    } else if (!tracking) {
      lastDepthGeometryQuality = DepthGeometryQuality.unavailable(false)
    }
    runtimeCounters.onAnalyzedFrame(
      arTracking = tracking,
      pose = poseValid,
      depthAvailable = depthUsable,
      pointCloudAvailable = pointCloudUsable,
    )
    val priorExists = evidenceQualityPipeline.latestSnapshot().voxelCount > 0 ||
      surfaceFusion.snapshot().observedCellCount > 0
    lastGeometryDecision = GeometrySourceSelector.decide(
      arAvailable = tracking && poseGate.allowsFusion(),
      depthUsable = depthUsable,
      pointCloudUsable = pointCloudUsable,
      backgroundDepthPriorExists = priorExists,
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
      poseTx = pose.tx(),
      poseTy = pose.ty(),
      poseTz = pose.tz(),
    )
    // The queue holds one job, so offering can evict the pending one. Only the change in the drop
    // count is added, so earlier drops are not counted twice.
    val beforeDrop = geometryQueue.droppedJobCount
    geometryQueue.offer(job)
    val afterDrop = geometryQueue.droppedJobCount
    val droppedNow = afterDrop - beforeDrop
    if (droppedNow > 0L) {
      runtimeCounters.addGeometryQueueDrops(droppedNow)
    }
    // Without a worker handler the job runs inline on this thread. poll() normally returns the job
    // just offered; the fallback covers an empty queue.
    geometryWorkerHandler?.sendEmptyMessage(0) ?: processGeometryJob(geometryQueue.poll() ?: job)
    // When processing ran inline, this duration includes the full geometry job, not just frame
    // sampling.
    val durationMs = (SystemClock.elapsedRealtimeNanos() - started) / 1_000_000.0
    performance.onAnalysis(durationMs)
    publishArFrameSummary(frame, camera, depthUsable, pointCloudUsable, durationMs)
  }

  /**
   * Fuses one queued job into the surface and evidence state. Stale jobs and jobs from another
   * world-frame epoch are dropped and counted.
   */
  private fun processGeometryJob(job: GeometryAnalysisJob) {
    val startedNs = SystemClock.elapsedRealtimeNanos()
    val expireEvidence = evidenceQualityPipeline.latestSnapshot().voxelCount > 0
    if (
      GeometryJobProvenance.isStale(
        submittedElapsedRealtimeNs = job.submittedElapsedRealtimeNs,
        nowElapsedRealtimeNs = startedNs,
        fusionEvidenceExists = expireEvidence,
      )
    ) {
      runtimeCounters.addStaleGeometryDrops()
      return
    }
    val targetEpoch = poseGate.worldFrameEpoch()
    // On an epoch mismatch nothing is fused, but the quality pipeline still advances with
    // depth=false so its state keeps moving.
    if (!GeometryJobProvenance.mayFuse(job.worldFrameEpoch, targetEpoch, job.fusionAllowed)) {
      runtimeCounters.addEpochMismatchDrops()
      evidenceQualityPipeline.advance(
        runtimeAlive = sessionResumed && session != null && !destroyed,
        tracking = job.tracking,
        depth = false,
      )
      return
    }
    val depthPoints = job.depth?.let { depthPointsFromSnapshot(it) }.orEmpty()
    val depthUsable = DepthSampleGate.snapshotIsUsable(job.depth) || depthPoints.isNotEmpty()
    val pointCloudUsable = job.pointCloudPoints.isNotEmpty()
    val priorExists = evidenceQualityPipeline.latestSnapshot().voxelCount > 0 ||
      surfaceFusion.snapshot().observedCellCount > 0
    val decision = GeometrySourceSelector.decide(
      arAvailable = job.tracking && job.poseValid && job.fusionAllowed,
      depthUsable = depthUsable,
      pointCloudUsable = pointCloudUsable,
      backgroundDepthPriorExists = priorExists,
    )
    val acceptedPoints = when (decision.source) {
      GeometrySource.DEPTH -> depthPoints
      GeometrySource.POINT_CLOUD -> job.pointCloudPoints
      // These sources add no new points this frame; fusion still runs on an empty observation.
      GeometrySource.DA3, GeometrySource.LAST_GOOD, GeometrySource.NONE -> emptyList()
    }
    val observation = geometryProvider.observe(
      GeometryInput(
        timestampNs = job.frameTimestampNs,
        tracking = job.tracking,
        pointCloudPoints = acceptedPoints,
        pointCloudConfidence = 0.0,
      ),
    )
    // The lock keeps the fusion update, the published quality style and the geometry decision
    // consistent with each other.
    val fusionSnapshot = synchronized(geometryLock) {
      surfaceFusion.update(observation).also {
        publishedQualityStyle.set(updateEvidenceQualityFromJob(job, acceptedPoints, null))
        // The prior flag is recomputed from the post-update fusion snapshot, so a first successful
        // fusion marks a prior at once.
        lastGeometryDecision = decision.copy(
          backgroundDepthPriorExists = it.observedCellCount > 0 ||
            evidenceQualityPipeline.latestSnapshot().voxelCount > 0,
        )
      }
    }
    // At most 256 accepted points are published for evidence display. This is set outside the
    // lock.
    publishedWorldPoints.set(sampleWorldPointsForEvidence(acceptedPoints, 256))
    val fineEvidence = fineRevealEvidence.update(
      depth = job.depth,
      frameTimestampNs = job.frameTimestampNs,
      worldFrameEpoch = job.worldFrameEpoch,
      fusionAllowed = job.tracking && job.fusionAllowed,
      poseValid = job.poseValid,
    )
    publishedFineRevealSurface.set(fineEvidence)
    // Diagnostics are logged at most once per second.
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

}
