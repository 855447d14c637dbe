/*
 * Records how finalizing a capture went: counts of attempts, duplicate requests and completions,
 * plus an optional reason, elapsed-realtime start and end times in nanoseconds, and the outcome.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal data class CaptureFinalizationEvidence(
    val attemptCount: Int,
    val duplicateRequestCount: Int,
    val completionCount: Int,
    val reason: CaptureClockBoundaryReason?,
    val startedElapsedRealtimeNs: Long?,
    val completedElapsedRealtimeNs: Long?,
    val success: Boolean?,
    val errorCode: String?,
)
