/*
 * Bundles a chunk recording's request and start timestamps across several clocks, with an anchor
 * uncertainty.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal data class ChunkRecordingStartEvidence(
    val requestElapsedRealtimeNs: Long,
    val startElapsedRealtimeNs: Long,
    val startUptimeNs: Long,
    val startUtcMs: Long,
    val anchorUncertaintyNs: Long
)
