package kr.co.sydavo.oriscene.fieldcapture

import android.content.Context
import android.net.Uri
import android.opengl.GLSurfaceView
import android.util.Log
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.views.ExpoView
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class OrisceneArCaptureView(context: Context, appContext: AppContext) :
  ExpoView(context, appContext),
  GLSurfaceView.Renderer {

  private val poseGate = PoseDiscontinuityGate()
  private val runtimeCounters = CaptureArRuntimeCounters()
  private val geometryQueue = GeometryAnalysisQueue()

  /** Completed video chunks already promoted/verified（stop 前に保持）。 */
  private val completedPhysicalChunks = mutableListOf<Map<String, Any?>>()
  private val chunkRecordingStartEvidence = ConcurrentHashMap<Int, ChunkRecordingStartEvidence>()
  // 連結ギャップ推定用（チャンク間の時刻境界）
  @Volatile private var previousChunkStopElapsedRealtimeNs: Long = 0L
  @Volatile private var previousChunkLastCameraTimestampNs: Long = 0L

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
    // Stays FAILED_EXCEPTION unless a step reassigns it. The soft-resolve decision in the failure
    // path reads this value.
    var stopOutcome = CaptureStopOutcome.FAILED_EXCEPTION
    var unrecoverableError: Exception? = null
    // A wall-clock gap is clamped at zero and is zero when either boundary is unknown (0).
    val gapFromWallNs =
      if (previousChunkStopElapsedRealtimeNs > 0L && recordingStartElapsedRealtimeNs > 0L) {
        (recordingStartElapsedRealtimeNs - previousChunkStopElapsedRealtimeNs).coerceAtLeast(0L)
      } else {
        0L
      }
    val gapFromCameraNs =
      if (previousChunkLastCameraTimestampNs > 0L && firstCameraTimestampNs > 0L) {
        // Not clamped, so overlapping camera timelines give a negative gap. For example, a
        // previous last frame at 5_000_000_000 and a first frame at 5_033_000_000 give 33_000_000
        // ns.
        val g = firstCameraTimestampNs - previousChunkLastCameraTimestampNs
        g
      } else {
        null
      }
    // The camera timeline wins. The wall gap is used only when a previous chunk stop exists;
    // otherwise there is no estimate.
    val gapEstimatedNs = gapFromCameraNs ?: if (previousChunkStopElapsedRealtimeNs > 0L) gapFromWallNs else null
    // Checked in the same order as gapEstimatedNs, so the status names the source that produced
    // the gap.
    val gapEstimationStatus = when {
      gapFromCameraNs != null -> "ESTIMATED_CAMERA_TIMELINE"
      previousChunkStopElapsedRealtimeNs > 0L && recordingStartElapsedRealtimeNs > 0L -> "HOST_MONOTONIC_BOUNDARY"
      else -> "UNAVAILABLE"
    }

    try {
      if (recordedFile == null || !recordedFile.exists() || recordedFile.length() <= 0L) {
        stopOutcome = CaptureStopOutcome.FAILED_NO_FILE
        throw IllegalStateException("ARCore recording did not create a video file.")
      }

      // The video must be fully closed before the writer is closed and the files are promoted to
      // durable storage.
      awaitClosedRecordingFile(recordedFile)
      sampleCount = writer?.close() ?: 0
      val arCache = writer?.uri()?.let { File(it.removePrefix("file://")) }
        ?: File(recordedFile.parentFile, recordedFile.nameWithoutExtension + ".ar.ndjson").takeIf(File::exists)

      val durableArFile: File? = if (sessionId != null) {
        val pending = DurablePendingCommit.promote(
          context.filesDir,
          sessionId,
          segmentIndex,
          chunkIndex,
          recordedFile,
          arCache,
        )
        // Updated at once so the failure path reports the promoted file, not the cache copy.
        durableVideo = pending.videoFile
        pending.arEvidenceFile
      } else {
        arCache
      }
      val committedVideo = durableVideo ?: recordedFile
      val videoPathForJournal = committedVideo.absolutePath
      durableArPath = durableArFile?.absolutePath

      // Journaled before inspection so an interrupted inspection still leaves the promoted paths
      // on record.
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

      val inspection = inspectAfterStopWithRetry(
        { inspectVideoEvidenceFile(committedVideo) },
      )

      if (!inspection.ok) {
        stopOutcome = CaptureStopOutcome.FAILED_INSPECT
        val recoverState = if (inspection.midCaptureCorrupt) {
          CaptureJournalState.CORRUPT_CONFIRMED
        } else {
          CaptureJournalState.UNVERIFIED_RECOVERABLE
        }
        // A recovery entry is written only when a non-empty video remains to recover.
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
            startElapsedRealtimeNs = if (recordingStartElapsedRealtimeNs > 0L) {
              recordingStartElapsedRealtimeNs.toString()
            } else {
              null
            },
            stopElapsedRealtimeNs = if (recordingStopElapsedRealtimeNs > 0L) {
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
            ptsFirstUs = inspection.firstPtsUs?.toString(),
            ptsLastUs = inspection.lastPtsUs?.toString(),
            durationUs = inspection.durationUs?.toString(),
          )
        }
        throw IllegalStateException(inspection.errorCode ?: "VIDEO_OUTPUT_INCOMPLETE")
      }

      val droppedGeometry = (writer?.droppedSampleCount() ?: 0L)
      runtimeCounters.addGeometryQueueDrops(geometryQueue.droppedJobCount)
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
          requestElapsedRealtimeNs = chunkRecordingStartEvidence[chunkIndex]?.requestElapsedRealtimeNs?.toString(),
          startElapsedRealtimeNs = if (recordingStartElapsedRealtimeNs > 0L) {
            recordingStartElapsedRealtimeNs.toString()
          } else {
            null
          },
          startUptimeNs = chunkRecordingStartEvidence[chunkIndex]?.startUptimeNs?.toString(),
          startUtcMs = chunkRecordingStartEvidence[chunkIndex]?.startUtcMs,
          timelineMappingUncertaintyNs = chunkRecordingStartEvidence[chunkIndex]?.anchorUncertaintyNs?.toString(),
          stopElapsedRealtimeNs = if (recordingStopElapsedRealtimeNs > 0L) {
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
          ptsFirstUs = inspection.firstPtsUs?.toString(),
          ptsLastUs = inspection.lastPtsUs?.toString(),
          videoSampleCount = inspection.sampleCount.toString(),
          videoPtsRegressionCount = inspection.ptsRegressionCount.toString(),
          durationUs = inspection.durationUs?.toString(),
        )
      }

      val chunkPayload = buildPhysicalChunkPayload(
        recordedFile = committedVideo,
        arPath = durableArPath,
        sampleCount = sampleCount,
        physicalIndex = chunkIndex,
        logicalIndex = segmentIndex,
        stopOutcome = stopOutcome.wireValue,
        inspection = inspection,
        recordingStartElapsedRealtimeNs = recordingStartElapsedRealtimeNs,
        recordingStopElapsedRealtimeNs = recordingStopElapsedRealtimeNs,
        firstCameraTimestampNs = firstCameraTimestampNs,
        lastCameraTimestampNs = lastCameraTimestampNs,
        cameraFrameCount = cameraFrameCount,
        cameraTimestampRegressionCount = cameraTimestampRegressionCount,
        gapFromPreviousChunkNs = gapEstimatedNs,
        gapEstimationStatus = gapEstimationStatus,
      )
      val readyChunk = PhysicalChunkStopPayload.withVerification(
        chunkPayload,
        auto3dEligibilityStatus = "VERIFIED",
        excludeFromAuto3d = false,
      )

      // Rotated or non-resolving chunks are kept for the final stop and returned directly. Only
      // the resolving stop builds the combined result.
      if (stopTrigger == CaptureStopTrigger.CHUNK_ROTATE || !resolvePromise) {
        completedPhysicalChunks.add(readyChunk)
        return readyChunk
      }

      val allPhysicalChunks = snapshotPhysicalChunksForStop(readyChunk, sessionId, segmentIndex)

      val stopResult = mapOf(
        "uri" to (allPhysicalChunks.firstOrNull()?.get("uri") ?: Uri.fromFile(committedVideo).toString()),
        "sizeBytes" to committedVideo.length(),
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
        runtimeCounters.toStopResultMap(droppedGeometry) +
        poseGate.debugCounters()
      promise?.resolve(stopResult)
      return stopResult
    } catch (stopError: Exception) {
      unrecoverableError = stopError
    }

    val primaryError = unrecoverableError
    // Only reachable through the catch, because the try block either returns or throws, so this is
    // non-null.
    val finalizeError = primaryError!!
    // If the failure came before the writer was closed, close it here to recover the sample count.
    // This also runs when the first close returned zero.
    if (sampleCount == 0) {
      sampleCount = writer?.close() ?: sampleCount
    }
    val bestEffortVideo = durableVideo ?: recordedFile
    val bestEffortPayload = if (bestEffortVideo != null && bestEffortVideo.exists() && bestEffortVideo.length() > 0L) {
      bestEffortVideo
    } else {
      null
    }
    // A soft stop needs a non-empty video and an outcome that shouldSoftResolveIncompleteStop
    // accepts. FAILED_NO_FILE also leaves no video to use.
    val softStop = bestEffortPayload != null &&
      shouldSoftResolveIncompleteStop(stopOutcome, hasRecordedVideo = true)

    if (softStop) {
      val safeBestEffort = bestEffortPayload!!
      // The caller sees a success outcome. The failure is carried as finalizeWarning, and the
      // chunk is excluded from auto 3D.
      val softOutcome = CaptureStopOutcome.successFor(stopTrigger)
      val finalizeWarning = finalizeError.message ?: finalizeError.javaClass.simpleName
      val verificationStatus = "UNVERIFIED_RECOVERABLE"
      val excludeFromAuto3d = true
      val softChunkPayload = PhysicalChunkStopPayload.softStopCurrentChunk(
        video = safeBestEffort,
        physicalIndex = chunkIndex,
        logicalIndex = segmentIndex,
        stopOutcome = softOutcome.wireValue,
        arPath = durableArPath?.let { "file://$it" },
        sampleCount = sampleCount,
        verificationStatus = verificationStatus,
        excludeFromAuto3d = excludeFromAuto3d,
        finalizeWarning = finalizeWarning,
      )
      val allPhysicalChunks = snapshotPhysicalChunksForStop(softChunkPayload, sessionId, segmentIndex)

      if (resolvePromise && promise != null) {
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
          ) + runtimeCounters.toStopResultMap(writer?.droppedSampleCount() ?: 0L),
        )
      }
      if (sessionId != null) {
        // Journaled as orphan-recoverable without an AR path, so recovery relies on the video
        // alone.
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
      // Returns null even when the promise was resolved. A non-resolving caller gets no payload
      // for a soft-stopped chunk.
      return null
    }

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
    // Without a promise to reject, the error goes back to the caller and the runtime state is not
    // marked idle here.
    if (!resolvePromise) {
      throw finalizeError
    }
    CaptureRuntimeState.markIdle()
    promise?.reject("AR_RECORDING_FINALIZE_FAILED", finalizeError.message, finalizeError)
    return null
  }
}
