/*
 * Holds one segment's mapping from a clock source to a target clock.
 */
package kr.co.sydavo.oriscene.fieldcapture

/**
 * Offset, drift and residual may be null, but the three counts always have a value.
 */
internal data class CaptureClockMapping(
    val source: CaptureClockSource,
    val targetClock: String,
    val segmentIndex: Int,
    val offsetNs: Long?,
    val driftPpm: Double?,
    val sampleCount: Long,
    val duplicateCount: Long,
    val regressionCount: Long,
    val residualRmsNs: Double?,
    val quality: CaptureClockQuality,
    val confidence: CaptureClockConfidence,
    val reasons: List<CaptureClockReason>,
)
