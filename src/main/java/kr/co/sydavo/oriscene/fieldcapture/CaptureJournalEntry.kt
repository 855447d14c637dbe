/*
 * Holds one journal record for a capture chunk: its session, segment and chunk position, journal
 * state, file paths, stop outcome, and recording timing and frame counters, most of them as
 * nullable strings. The identity getter builds a PendingChunkIdentity key from the three position
 * fields.
 */
package kr.co.sydavo.oriscene.fieldcapture

/**
 * chunkIndex defaults to 0, so an entry built without it counts as the first chunk of its segment.
 */
data class CaptureJournalEntry(
    val sessionId: String,
    val segmentIndex: Int,
    val chunkIndex: Int = 0,
    val state: CaptureJournalState,
    val videoPath: String?,
    val arEvidencePath: String?,
    val stopOutcome: String?,
    val updatedAtMs: Long,
    val gapNs: String? = null,
    val gapStatus: String? = null,
    val recordingRequestElapsedRealtimeNs: String? = null,
    val recordingStartElapsedRealtimeNs: String? = null,
    val recordingStartUptimeNs: String? = null,
    val recordingStartUtcMs: Long? = null,
    val recordingStartAnchorUncertaintyNs: String? = null,
    val recordingStopElapsedRealtimeNs: String? = null,
    val firstCameraTimestampNs: String? = null,
    val lastCameraTimestampNs: String? = null,
    val cameraFrameCount: String? = null,
    val cameraTimestampRegressionCount: String? = null,
    val firstPtsUs: String? = null,
    val lastPtsUs: String? = null,
    val videoSampleCount: String? = null,
    val videoPtsRegressionCount: String? = null,
    val durationUs: String? = null,
    val legacySegmentScoped: Boolean = false,
) {
    /**
     * A new key is built on every read, so two entries with the same session, segment and chunk
     * indices give the same three values whatever their state, paths or timing.
     */
    val identity: PendingChunkIdentity
        get() = PendingChunkIdentity(sessionId, segmentIndex, chunkIndex)

    // Aliases: the segment index is the logical segment, the chunk index the physical file chunk.
    val logicalSegmentIndex: Int
        get() = segmentIndex

    val physicalChunkIndex: Int
        get() = chunkIndex
}
