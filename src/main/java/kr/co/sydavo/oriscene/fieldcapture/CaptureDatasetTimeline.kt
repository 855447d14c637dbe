/*
 * Immutable summary of a recorded video: its track metadata, the range of presentation timestamps
 * in microseconds, and counts of samples, key frames and timestamp regressions, plus an optional
 * error code.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal data class CaptureDatasetTimeline(
    val videoTrackMime: String?,
    val width: Int?,
    val height: Int?,
    val rotationDegrees: Int?,
    val durationUs: Long?,
    val audioTrackCount: Int,
    val firstPtsUs: Long?,
    val lastPtsUs: Long?,
    val sampleCount: Long,
    val keyFrameCount: Long,
    val ptsRegressionCount: Long,
    val errorCode: String?,
)
