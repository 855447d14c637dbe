/*
 * Decides whether a recorded video is usable and returns a VideoEvidenceInspection holding either
 * ok or an error code. For a local file, inspectVideoEvidenceFile first checks that the file
 * exists and is large enough. It then reads width, height and duration with
 * MediaMetadataRetriever. Only when all three are positive does it open a MediaExtractor on the
 * first video track, seek to five fractional positions and walk up to 240 samples to check
 * timestamps. inspectVideoEvidenceUri sends file and scheme-less strings down that path and
 * otherwise checks metadata only. Every early exit goes through failedInspection, which fills the
 * sample fields with empty values.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File

/**
 * Files smaller than this are reported incomplete before any media parsing is attempted.
 */
private const val MINIMUM_VIDEO_BYTES = 1_024L
/**
 * Seek probe positions as fractions of the duration. The last is 0.98 rather than 1.0 so the probe
 * stays inside the clip.
 */
private val SAMPLE_FRACTIONS = doubleArrayOf(0.0, 0.25, 0.5, 0.75, 0.98)

internal fun inspectVideoEvidenceFile(file: File): VideoEvidenceInspection {
    if (!file.exists()) {
        return failedInspection(0L, "VIDEO_FILE_MISSING")
    }
    val sizeBytes = file.length()
    if (sizeBytes < MINIMUM_VIDEO_BYTES) {
        return failedInspection(sizeBytes, "VIDEO_OUTPUT_INCOMPLETE")
    }

    val metadata = MediaMetadataRetriever()
    // Duration metadata comes in milliseconds and is multiplied by 1000 to get microseconds.
    // Non-numeric values become null rather than throwing.
    val (width, height, durationUs) = try {
        metadata.setDataSource(file.absolutePath)
        Triple(
            metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull(),
            metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull(),
            metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.times(1_000L),
        )
    } catch (_: Exception) {
        return failedInspection(sizeBytes, "VIDEO_OUTPUT_INCOMPLETE")
    } finally {
        // Runs even on the return from the catch, so the retriever is freed on every path.
        metadata.release()
    }

    // A missing or non-positive value stops the check before the extractor is opened, and whatever
    // values were read are still reported.
    if (durationUs == null || durationUs <= 0L || width == null || width <= 0 || height == null || height <= 0) {
        return failedInspection(sizeBytes, "VIDEO_OUTPUT_INCOMPLETE", width, height, durationUs)
    }

    val extractor = MediaExtractor()
    return try {
        extractor.setDataSource(file.absolutePath)
        // The elvis return inside try still runs the finally below, so the extractor is released.
        val videoTrack = (0 until extractor.trackCount).firstOrNull { index ->
            extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
        } ?: return failedInspection(sizeBytes, "VIDEO_TRACK_MISSING", width, height, durationUs)

        val format = extractor.getTrackFormat(videoTrack)
        val mimeType = format.getString(MediaFormat.KEY_MIME)
        // Selecting the track makes sampleTime, sampleFlags and advance refer to this video track.
        extractor.selectTrack(videoTrack)

        var sampleCount = 0L
        var firstPtsUs: Long? = null
        var lastPtsUs: Long? = null
        var monotonicFailures = 0L
        val sampledSeekOk = BooleanArray(SAMPLE_FRACTIONS.size)

        // For durationUs 10_000_000 this gives 0, 2_500_000, 5_000_000, 7_500_000 and 9_800_000.
        // coerceIn keeps each point at or below durationUs - 1.
        val samplePoints = SAMPLE_FRACTIONS.map { fraction ->
            (durationUs * fraction).toLong().coerceIn(0L, maxOf(durationUs - 1L, 0L))
        }
        for ((index, pointUs) in samplePoints.withIndex()) {
            try {
                // A negative sampleTime after the seek means no sample was found, so that probe
                // stays false. Successful probes widen the first/last PTS range and add to
                // sampleCount.
                extractor.seekTo(pointUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                val sampleTime = extractor.sampleTime
                if (sampleTime >= 0L) {
                    sampledSeekOk[index] = true
                    if (firstPtsUs == null || sampleTime < firstPtsUs) firstPtsUs = sampleTime
                    if (lastPtsUs == null || sampleTime > lastPtsUs) lastPtsUs = sampleTime
                    sampleCount += 1L
                }
            } catch (_: Exception) {
                // A seek that throws counts as a failed probe, and the loop goes on to the next
                // position.
                sampledSeekOk[index] = false
            }
        }

        // The walk restarts from the beginning and reads at most 240 samples, which bounds
        // inspection time. As a result, sampleCount is capped at 240 and is not a full frame
        // count.
        extractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        // The floor stays null until a sync sample arrives after at least one walked sample.
        // Samples before that are never counted as regressions.
        var ptsFloorUs: Long? = null
        var maxWalkedPtsUs: Long? = null
        val maxWalkSamples = 240L
        var walkCount = 0L
        while (walkCount < maxWalkSamples) {
            val sampleTime = extractor.sampleTime
            if (sampleTime < 0L) break
            // Samples come in decode order, so B-frames may show earlier times than the sample
            // before them. A sync sample sets the floor to the latest time walked before it, and
            // any sample below that floor counts as a failure and marks the timeline invalid.
            if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) ptsFloorUs = maxWalkedPtsUs
            if (ptsFloorUs != null && sampleTime < ptsFloorUs) monotonicFailures += 1L
            maxWalkedPtsUs = maxOf(maxWalkedPtsUs ?: sampleTime, sampleTime)
            // lastPtsUs is overwritten here. After the walk it holds the time of the last walked
            // sample, not the latest probe time.
            if (firstPtsUs == null) firstPtsUs = sampleTime
            lastPtsUs = sampleTime
            // Takes the larger of the probe hits (at most 5) and the number of walked samples.
            sampleCount = maxOf(sampleCount, walkCount + 1L)
            walkCount += 1L
            if (!extractor.advance()) break
        }

        val seekOkCount = sampledSeekOk.count { it }
        // A clip of at least 2 s is corrupt when fewer than three of the five probes found a
        // sample. Shorter clips skip this check.
        val midCaptureCorrupt = durationUs >= 2_000_000L && seekOkCount < 3
        // The first matching branch wins. A clip with both a timeline fault and failed probes is
        // reported as VIDEO_TIMELINE_INVALID.
        val errorCode = when {
            mimeType == null || !mimeType.startsWith("video/") -> "VIDEO_TRACK_MISSING"
            sampleCount <= 0L -> "VIDEO_OUTPUT_INCOMPLETE"
            firstPtsUs == null || lastPtsUs == null -> "VIDEO_TIMELINE_INVALID"
            lastPtsUs < firstPtsUs -> "VIDEO_TIMELINE_INVALID"
            monotonicFailures > 0L -> "VIDEO_TIMELINE_INVALID"
            midCaptureCorrupt -> "VIDEO_MID_CAPTURE_CORRUPT"
            else -> null
        }
        VideoEvidenceInspection(
            ok = errorCode == null,
            errorCode = errorCode,
            sizeBytes = sizeBytes,
            width = width,
            height = height,
            durationUs = durationUs,
            sampleCount = sampleCount,
            videoTrackMime = mimeType,
            firstPtsUs = firstPtsUs,
            lastPtsUs = lastPtsUs,
            ptsRegressionCount = monotonicFailures,
            inspectionMode = VideoEvidenceInspectionMode.TRACK_SAMPLED,
            sampledPositions = SAMPLE_FRACTIONS.toList(),
            sampledOkCount = seekOkCount,
            midCaptureCorrupt = midCaptureCorrupt,
        )
    } catch (_: Exception) {
        // Any exception from the extractor, including setDataSource, is reported as incomplete and
        // keeps the metadata already read.
        failedInspection(sizeBytes, "VIDEO_OUTPUT_INCOMPLETE", width, height, durationUs)
    } finally {
        extractor.release()
    }
}

internal fun inspectVideoEvidenceUri(context: Context, uriString: String): VideoEvidenceInspection {
    val uri = Uri.parse(uriString)
    // Uri.parse of a bare path has no scheme, so such a path falls through to the next check and
    // uses the original string as the file name.
    if (uri.scheme == "file" && !uri.path.isNullOrBlank()) {
        return inspectVideoEvidenceFile(File(uri.path!!))
    }
    if (uri.scheme.isNullOrEmpty()) {
        return inspectVideoEvidenceFile(File(uriString))
    }
    val metadata = MediaMetadataRetriever()
    return try {
        // Other schemes are opened through the Context. File size is unknown, so sizeBytes is 0,
        // and no track sampling is done.
        metadata.setDataSource(context, uri)
        val durationUs = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toLongOrNull()
            ?.times(1_000L)
        val width = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
        val height = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
        val errorCode = when {
            durationUs == null || durationUs <= 0L -> "VIDEO_OUTPUT_INCOMPLETE"
            width == null || width <= 0 || height == null || height <= 0 -> "VIDEO_OUTPUT_INCOMPLETE"
            else -> null
        }
        VideoEvidenceInspection(
            ok = errorCode == null,
            errorCode = errorCode,
            sizeBytes = 0L,
            width = width,
            height = height,
            durationUs = durationUs,
            sampleCount = if (errorCode == null) 1L else 0L,
            videoTrackMime = if (errorCode == null) "video/*" else null,
            firstPtsUs = if (errorCode == null) 0L else null,
            lastPtsUs = durationUs,
            ptsRegressionCount = 0L,
            inspectionMode = VideoEvidenceInspectionMode.METADATA_ONLY,
            sampledPositions = emptyList(),
            sampledOkCount = 0,
            midCaptureCorrupt = false,
        )
    } catch (_: Exception) {
        // A failure to open or read the URI is reported with zero size and no dimensions.
        failedInspection(0L, "VIDEO_OUTPUT_INCOMPLETE")
    } finally {
        metadata.release()
    }
}

/**
 * Builds a non-ok result that keeps any size and metadata already known. Sample fields are empty
 * and the mode is METADATA_ONLY.
 */
private fun failedInspection(
    sizeBytes: Long,
    errorCode: String,
    width: Int? = null,
    height: Int? = null,
    durationUs: Long? = null,
) = VideoEvidenceInspection(
    ok = false,
    errorCode = errorCode,
    sizeBytes = sizeBytes,
    width = width,
    height = height,
    durationUs = durationUs,
    sampleCount = 0L,
    videoTrackMime = null,
    firstPtsUs = null,
    lastPtsUs = null,
    ptsRegressionCount = 0L,
    inspectionMode = VideoEvidenceInspectionMode.METADATA_ONLY,
    sampledPositions = emptyList(),
    sampledOkCount = 0,
    midCaptureCorrupt = false,
)
