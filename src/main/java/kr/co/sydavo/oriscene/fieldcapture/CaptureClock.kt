/*
 * Turns a dataset's video timeline into a failure code, and decides which clock boundary reasons
 * start a new segment.
 */
package kr.co.sydavo.oriscene.fieldcapture

/**
 * Checks run in order and the first match wins, and null means valid. For example, a null mime
 * with zero samples reports DATASET_VIDEO_TRACK_MISSING, not the empty-samples code.
 */
internal fun datasetTimelineFailureCode(timeline: CaptureDatasetTimeline): String? = when {
    timeline.errorCode != null -> timeline.errorCode
    // Comparing to true makes a null mime fail here too.
    timeline.videoTrackMime?.startsWith("video/") != true -> "DATASET_VIDEO_TRACK_MISSING"
    timeline.sampleCount <= 0L -> "DATASET_VIDEO_SAMPLES_EMPTY"
    // This null check must come before the range comparison below.
    timeline.firstPtsUs == null || timeline.lastPtsUs == null -> "DATASET_VIDEO_PTS_UNAVAILABLE"
    timeline.lastPtsUs < timeline.firstPtsUs -> "DATASET_VIDEO_PTS_RANGE_INVALID"
    timeline.ptsRegressionCount > 0L -> "DATASET_VIDEO_PTS_REGRESSION"
    else -> null
}

/**
 * The when has no else branch, so every new reason must be listed here as splitting or not.
 */
internal fun CaptureClockBoundaryReason.splitsSegment(): Boolean = when (this) {
    CaptureClockBoundaryReason.ROTATION_CHANGED,
    CaptureClockBoundaryReason.HOST_PAUSED,
    CaptureClockBoundaryReason.HOST_RESUMED,
    CaptureClockBoundaryReason.SESSION_RESTARTED -> true
    CaptureClockBoundaryReason.RECORDING_START,
    CaptureClockBoundaryReason.MAX_DURATION_REACHED,
    CaptureClockBoundaryReason.USER_STOPPED,
    CaptureClockBoundaryReason.VIEW_DESTROYED,
    CaptureClockBoundaryReason.FINALIZE_FAILED -> false
}
