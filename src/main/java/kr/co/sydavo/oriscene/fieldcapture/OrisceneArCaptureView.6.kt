package kr.co.sydavo.oriscene.fieldcapture

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.Log
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.views.ExpoView
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

class OrisceneArCaptureView(context: Context, appContext: AppContext) : ExpoView(context, appContext), GLSurfaceView.Renderer {
    private var recordPromise: Promise? = null
    @Volatile private var destroyed = false

    private val glView: GLSurfaceView = GLSurfaceView(context)

    private var physicalChunkIndex = 0
    @Volatile private var previousChunkLastCameraTimestampNs: Long = 0L
    @Volatile private var previousChunkStopElapsedRealtimeNs: Long = 0L
    private val completedPhysicalChunks: MutableList<Map<String, Any>> = mutableListOf()
    private val chunkRecordingStartEvidence = ConcurrentHashMap<Int, ChunkRecordingStartEvidence>()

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
        val rotateBoundaryChunkIndex = chunkIndex
        val rotateBoundarySegmentIndex = segmentIndex
        // Host-clock gap between the previous chunk's stop and this chunk's requested start,
        // clamped to 0 so clock jitter cannot produce a negative gap. Both stamps must be nonzero,
        // because 0 means "not captured". Example: stop 1_000_000_000, start 1_030_000_000 gives
        // 30_000_000 ns.
        val rotateBoundaryGap = if (previousChunkStopElapsedRealtimeNs > 0L && recordingStartElapsedRealtimeNs > 0L) {
            (recordingStartElapsedRealtimeNs - previousChunkStopElapsedRealtimeNs).coerceAtLeast(0L)
        } else {
            0L
        }
        // Camera-timeline gap, which is not clamped, so overlapping frames show up as a negative
        // value. Example: previous last frame 5_000_000_000, this first frame 5_033_000_000 gives
        // 33_000_000 ns.
        val boundaryGapFromCamera = if (previousChunkLastCameraTimestampNs > 0L && firstCameraTimestampNs > 0L) {
            firstCameraTimestampNs - previousChunkLastCameraTimestampNs
        } else {
            null
        }
        // The camera gap wins whenever it exists. The host gap is only a fallback, and the result
        // stays null when no previous chunk has stopped.
        var rotateBoundaryGapNs: Long? =
            boundaryGapFromCamera ?: if (previousChunkStopElapsedRealtimeNs > 0L) rotateBoundaryGap else null
        // The status is checked in the same order as the value above, so the journal says which
        // clock the gap came from.
        val rotateBoundaryGapStatus = when {
            boundaryGapFromCamera != null -> "ESTIMATED_CAMERA_TIMELINE"
            previousChunkStopElapsedRealtimeNs > 0L && recordingStartElapsedRealtimeNs > 0L ->
                "HOST_MONOTONIC_BOUNDARY"
            else -> "UNAVAILABLE"
        }
        Log.i(
            "ORISCENE_CAPTURE",
            "ORISCENE_CAPTURE action=CHUNK_BOUNDARY chunkIndex=$rotateBoundaryChunkIndex " +
                "logicalSegmentIndex=$rotateBoundarySegmentIndex gapNs=${rotateBoundaryGapNs ?: "null"} " +
                "gapStatus=$rotateBoundaryGapStatus",
        )

        // ── Stage 1 (반드시 재시작 전) ─────────────────────────────────────
        // 녹화 파일이 닫히길 기다리고 durable video로 승격한다.
        // 성공하면 다음 physical chunk index로 넘어간다.
        try {
            // An empty or missing file is treated as a failed recording before any promotion is
            // attempted.
            if (recordingFile == null || !recordingFile.exists() || recordingFile.length() <= 0L) {
                throw IllegalStateException("ARCore recording did not create a video file.")
            }
            // The file must be fully closed before it is moved into durable storage, otherwise the
            // promoted copy could be truncated.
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
                // From here on, the promoted file is the one inspected and journaled, not the
                // original path.
                recordingFile = promotedVideo
                Log.i(
                    "ORISCENE_CAPTURE",
                    "ORISCENE_CAPTURE action=CHUNK_DURABLE chunkIndex=$chunkIndex " +
                        "logicalSegmentIndex=$segmentIndex",
                )
                emitPhysicalChunkClosed(promotedVideo, chunkIndex, segmentIndex, sessionId)
            }
            // The index and the previous-chunk baselines advance only after the chunk is safely
            // stored. A failure leaves the gap baseline at the last chunk that succeeded.
            physicalChunkIndex = CaptureChunkBoundary.nextPhysicalChunkIndex(chunkIndex)
            previousChunkLastCameraTimestampNs = lastCameraTimestampNs
            previousChunkStopElapsedRealtimeNs = recordingStopElapsedRealtimeNs
        } catch (e: Exception) {
            Log.e("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=CHUNK_ROTATE_FAILED", e)
            // After a teardown or once the recording promise is settled, nothing is restarted or
            // packaged.
            if (destroyed || recordPromise == null) return
            // 실패해도 파일이 남아 있으면 index를 넘기고 다음 chunk 녹화를 이어간다.
            if (recordingFile == null || !recordingFile.exists()) return
            // Even on failure, the index must move past chunkIndex so the next recording cannot
            // reuse it. The guard keeps an index that already advanced from moving twice.
            if (physicalChunkIndex <= chunkIndex) {
                physicalChunkIndex = CaptureChunkBoundary.nextPhysicalChunkIndex(chunkIndex)
            }
        }

        // The next recording is restarted before the closed chunk is inspected, which keeps the
        // time without recording short.
        if (destroyed || recordPromise == null) return
        // ── Fence: next recording starts immediately after close decision ──
        val restartLatch = CountDownLatch(1)
        // This is a mutable holder the GL-thread lambda can write to. The latch countDown/await
        // pair makes the written value visible to this thread.
        val restartError = Ref.ObjectRef<Throwable?>()
        // startRecording runs on the GL thread. This method runs off it and blocks here until that
        // restart finishes or times out.
        glView.queueEvent {
            try {
                // The check is repeated on the GL thread because teardown or a timeout may have
                // happened after the event was queued.
                if (destroyed || recordPromise == null) return@queueEvent
                startRecording(
                    segmentIndex = segmentIndex,
                    chunkIndex = physicalChunkIndex,
                )
            } catch (e: Exception) {
                restartError.element = e
            } finally {
                restartLatch.countDown()
            }
        }
        // This waits at most 2 s for the GL thread to restart recording.
        val restartCompleted = restartLatch.await(2, TimeUnit.SECONDS)
        if (!restartCompleted) {
            Log.e("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=CHUNK_ROTATE_TIMEOUT")
            val pendingPromise = recordPromise
            // The promise is cleared before it is rejected. A restart event that runs late then
            // sees null and does nothing, and no later path can settle the promise a second time.
            recordPromise = null
            CaptureRuntimeState.markIdle()
            pendingPromise?.reject(
                "AR_CHUNK_ROTATE_TIMEOUT",
                "Next chunk recording restart timed out after 2s",
                null,
            )
            return
        }
        // If the restart threw, this returns without inspecting or packaging the closed chunk.
        if (restartError.element != null) return

        val rotateVideoFile = recordingFile ?: return
        // Every beginRotateInspect is paired with endRotateInspect in the finally block below.
        beginRotateInspect()

        // ── Inspect + package the closed chunk ──
        try {
            // close() supplies the sample count. Without a writer the count stays 0.
            evidenceSampleCount = evidenceWriter?.close() ?: evidenceSampleCount
            val evidenceUri = evidenceWriter?.uri()
            // Without a writer URI, this falls back to a ".ar.ndjson" sidecar next to the original
            // (unpromoted) file, used only if that file exists.
            val evidenceFile = evidenceUri
                ?.removePrefix("file://")
                ?.let(::File)
                ?: file?.parentFile?.let { File(it, file.nameWithoutExtension + ".ar.ndjson").takeIf { f -> f.exists() } }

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
                    // If the sidecar cannot be promoted, arPath stays null and the video is still
                    // journaled and packaged.
                    Log.e(
                        "ORISCENE_CAPTURE",
                        "ORISCENE_CAPTURE action=CHUNK_AR_PROMOTE_FAILED",
                        promoteArError,
                    )
                }
            } else {
                arPath = evidenceFile?.absolutePath
            }

            if (sessionId != null) {
                // INSPECTING is written before inspection starts, so a process death during
                // inspection leaves a journal entry that points at the durable video.
                CapturePendingJournal.write(
                    context = context.filesDir,
                    sessionId = sessionId,
                    chunkIndex = chunkIndex,
                    logicalSegmentIndex = segmentIndex,
                    state = CaptureJournalState.INSPECTING,
                    videoPath = rotateVideoFile.absolutePath,
                    sensorTracePath = arPath,
                    boundaryGapNs = rotateBoundaryGapNs?.toString(),
                    boundaryGapStatus = rotateBoundaryGapStatus,
                )
            }

            // Inspect the closed video before marking it verified.
            val inspection = inspectVideoEvidenceFile(rotateVideoFile)
            // Start-alignment evidence is looked up by the closed chunk's index, not the new
            // physicalChunkIndex.
            val alignmentPairs = chunkRecordingStartEvidence[chunkIndex]
            val requestedCameraStartElapsedRealtimeNs = alignmentPairs?.requestElapsedRealtimeNs
                ?.toString()
            // For the timestamp fields below, a 0 means the value was never captured, and it is
            // journaled as null rather than "0".
            val videoRequestedStartElapsedRealtimeNs = recordingStartElapsedRealtimeNs
                .takeIf { it > 0L }
                ?.toString()
            val wallClockAnchorElapsedRealtimeNs = alignmentPairs?.startUptimeNs
                ?.toString()
            val wallClockAnchorUtcMs = alignmentPairs?.startUtcMs
            val wallClockAnchorUncertaintyNs = alignmentPairs?.anchorUncertaintyNs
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

            if (inspection.ok) {
                if (sessionId != null) {
                    CapturePendingJournal.write(
                        context = context.filesDir,
                        sessionId = sessionId,
                        chunkIndex = chunkIndex,
                        logicalSegmentIndex = segmentIndex,
                        state = CaptureJournalState.VERIFIED,
                        videoPath = rotateVideoFile.absolutePath,
                        sensorTracePath = arPath,
                        errorCode = CaptureStopOutcome.successFor(CaptureStopTrigger.CHUNK_ROTATE).wireValue,
                        boundaryGapNs = rotateBoundaryGapNs?.toString(),
                        boundaryGapStatus = rotateBoundaryGapStatus,
                        requestedCameraStartElapsedRealtimeNs = requestedCameraStartElapsedRealtimeNs,
                        videoRequestedStartElapsedRealtimeNs = videoRequestedStartElapsedRealtimeNs,
                        wallClockAnchorElapsedRealtimeNs = wallClockAnchorElapsedRealtimeNs,
                        wallClockAnchorUtcMs = wallClockAnchorUtcMs,
                        wallClockAnchorUncertaintyNs = wallClockAnchorUncertaintyNs,
                        recordingStopElapsedRealtimeNs = recordingStopElapsedRealtimeNsValue,
                        firstCameraTimestampNs = firstCameraTimestampNsValue,
                        lastCameraTimestampNs = lastCameraTimestampNsValue,
                        cameraFrameCount = cameraFrameCountValue,
                        cameraTimestampRegressionCount = cameraTimestampRegressionCountValue,
                        videoFirstPtsUs = videoFirstPtsUsValue,
                        videoLastPtsUs = videoLastPtsUsValue,
                        videoSampleCount = videoSampleCountValue,
                        videoPtsRegressionCount = videoPtsRegressionCountValue,
                        videoDurationUs = videoDurationUsValue,
                    )
                }
                // Verified chunks are packaged with excludeFromAuto3d set to false.
                completedPhysicalChunks.add(
                    PhysicalChunkStopPayload
                        .withVerification(
                            buildPhysicalChunkPayload(
                                recordingFile = rotateVideoFile,
                                arSidecarPath = arPath,
                                arEvidenceSampleCount = evidenceSampleCount,
                                chunkIndex = chunkIndex,
                                segmentIndex = segmentIndex,
                                fallbackReason = CaptureStopOutcome.successFor(CaptureStopTrigger.CHUNK_ROTATE).wireValue,
                                inspection = inspection,
                                recordingStartElapsedRealtimeNs = recordingStartElapsedRealtimeNs,
                                recordingStopElapsedRealtimeNs = recordingStopElapsedRealtimeNs,
                                firstCameraTimestampNs = firstCameraTimestampNs,
                                lastCameraTimestampNs = lastCameraTimestampNs,
                                cameraFrameCount = cameraFrameCount,
                                cameraTimestampRegressionCount = cameraTimestampRegressionCount,
                                boundaryGapNs = rotateBoundaryGapNs,
                                boundaryGapStatus = rotateBoundaryGapStatus,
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
                // Corruption detected mid-capture is recorded as confirmed. Any other inspection
                // failure stays recoverable.
                val unverifiedState = if (inspection.midCaptureCorrupt) {
                    CaptureJournalState.CORRUPT_CONFIRMED
                } else {
                    CaptureJournalState.UNVERIFIED_RECOVERABLE
                }
                if (sessionId != null) {
                    CapturePendingJournal.write(
                        context = context.filesDir,
                        sessionId = sessionId,
                        chunkIndex = chunkIndex,
                        logicalSegmentIndex = segmentIndex,
                        state = unverifiedState,
                        videoPath = rotateVideoFile.absolutePath,
                        sensorTracePath = arPath,
                        errorCode = inspection.errorCode ?: "VIDEO_UNVERIFIED",
                        boundaryGapNs = rotateBoundaryGapNs?.toString(),
                        boundaryGapStatus = rotateBoundaryGapStatus,
                        requestedCameraStartElapsedRealtimeNs = requestedCameraStartElapsedRealtimeNs,
                        videoRequestedStartElapsedRealtimeNs = videoRequestedStartElapsedRealtimeNs,
                        wallClockAnchorElapsedRealtimeNs = wallClockAnchorElapsedRealtimeNs,
                        wallClockAnchorUtcMs = wallClockAnchorUtcMs,
                        wallClockAnchorUncertaintyNs = wallClockAnchorUncertaintyNs,
                        recordingStopElapsedRealtimeNs = recordingStopElapsedRealtimeNsValue,
                        firstCameraTimestampNs = firstCameraTimestampNsValue,
                        lastCameraTimestampNs = lastCameraTimestampNsValue,
                        cameraFrameCount = cameraFrameCountValue,
                        cameraTimestampRegressionCount = cameraTimestampRegressionCountValue,
                        videoFirstPtsUs = videoFirstPtsUsValue,
                        videoLastPtsUs = videoLastPtsUsValue,
                        videoSampleCount = videoSampleCountValue,
                        videoPtsRegressionCount = videoPtsRegressionCountValue,
                        videoDurationUs = videoDurationUsValue,
                    )
                }
                // The unverified chunk is still packaged, with the status and auto-3D exclusion
                // taken from its journal state.
                val (verificationStatus, excludeFromAuto3d) =
                    PhysicalChunkStopPayload.verificationForJournalState(unverifiedState)
                completedPhysicalChunks.add(
                    PhysicalChunkStopPayload
                        .withVerification(
                            buildPhysicalChunkPayload(
                                recordingFile = rotateVideoFile,
                                arSidecarPath = arPath,
                                arEvidenceSampleCount = evidenceSampleCount,
                                chunkIndex = chunkIndex,
                                segmentIndex = segmentIndex,
                                fallbackReason = inspection.errorCode ?: "VIDEO_UNVERIFIED",
                                inspection = inspection,
                                recordingStartElapsedRealtimeNs = recordingStartElapsedRealtimeNs,
                                recordingStopElapsedRealtimeNs = recordingStopElapsedRealtimeNs,
                                firstCameraTimestampNs = firstCameraTimestampNs,
                                lastCameraTimestampNs = lastCameraTimestampNs,
                                cameraFrameCount = cameraFrameCount,
                                cameraTimestampRegressionCount = cameraTimestampRegressionCount,
                                boundaryGapNs = rotateBoundaryGapNs,
                                boundaryGapStatus = rotateBoundaryGapStatus,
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
            Log.e("ORISCENE_CAPTURE", "ORISCENE_CAPTURE action=CHUNK_INSPECT_FAILED", e)
            // If inspection throws, the chunk is packaged only when the video file still exists
            // and is non-empty. Without a sessionId, it is packaged but nothing is journaled.
            if (rotateVideoFile.exists() && rotateVideoFile.length() > 0L) {
                if (sessionId != null) {
                    CapturePendingJournal.write(
                        context = context.filesDir,
                        sessionId = sessionId,
                        chunkIndex = chunkIndex,
                        logicalSegmentIndex = segmentIndex,
                        state = CaptureJournalState.UNVERIFIED_RECOVERABLE,
                        videoPath = rotateVideoFile.absolutePath,
                        sensorTracePath = arPath,
                        errorCode = e.message ?: "CHUNK_INSPECT_FAILED",
                        boundaryGapNs = rotateBoundaryGapNs?.toString(),
                        boundaryGapStatus = rotateBoundaryGapStatus,
                    )
                }
                completedPhysicalChunks.add(
                    PhysicalChunkStopPayload.softStopCurrentChunk(
                        recordingFile = rotateVideoFile,
                        chunkIndex = chunkIndex,
                        segmentIndex = segmentIndex,
                        fallbackReason = e.message ?: "CHUNK_INSPECT_FAILED",
                        arSidecarPath = arPath?.let { "file://$it" },
                        arEvidenceSampleCount = evidenceSampleCount,
                        trackingRecoveryState = "UNVERIFIED_RECOVERABLE",
                        playbackVerified = true,
                        playbackVerificationReason = e.message,
                    ),
                )
            }
        } finally {
            // This runs on every exit from the inspect stage, including after an exception.
            endRotateInspect()
        }
    }

}
