package kr.co.sydavo.oriscene.fieldcapture

import java.io.File

internal object PhysicalChunkStopPayload {
    const val STATUS_VERIFIED = "VERIFIED"
    const val STATUS_UNVERIFIED = "UNVERIFIED_RECOVERABLE"
    const val STATUS_CORRUPT = "CORRUPT_CONFIRMED"

    fun fileUri(file: File): String = "file://${file.absolutePath.replace('\\', '/')}"

    fun uriKey(uri: String?): String? = uri
        ?.takeIf { it.isNotBlank() }
        ?.removePrefix("file://")
        ?.replace('\\', '/')

    /**
     * A missing, non-String or blank "uri" value gives null, so such chunks have no key.
     */
    fun chunkUri(chunk: Map<String, Any?>): String? = (chunk["uri"] as? String)?.takeIf { it.isNotBlank() }

    fun mergeCompletedWithCurrent(
        completed: List<Map<String, Any?>>,
        current: Map<String, Any?>?,
    ): List<Map<String, Any?>> {
        // With no current chunk, completed is copied as is, including chunks without a usable uri
        // and duplicates.
        if (current == null) return completed.toList()

        // If the current chunk has no usable uri, completed is also returned untouched; past this
        // point, completed chunks without a key or with a repeated key are dropped.
        val currentKey = uriKey(chunkUri(current)) ?: return completed.toList()
        val merged = ArrayList<Map<String, Any?>>(completed.size + 1)
        val representedUris = HashSet<String>()

        completed.forEach { chunk ->
            uriKey(chunkUri(chunk))?.let { key ->
                if (representedUris.add(key)) {
                    merged.add(chunk)
                }
            }
        }

        // The current chunk is appended last, and only when no completed chunk already has the
        // same key, so an existing completed entry wins over the live one.
        if (representedUris.add(currentKey)) {
            merged.add(current)
        }

        return merged
    }

    /**
     * VERIFIED and DONE stay eligible for auto 3D; confirmed corruption and every other state are
     * excluded, and the other states are marked recoverable rather than corrupt.
     */
    fun verificationForJournalState(state: CaptureJournalState): Pair<String, Boolean> = when (state) {
        CaptureJournalState.VERIFIED,
        CaptureJournalState.DONE -> STATUS_VERIFIED to false

        CaptureJournalState.CORRUPT_CONFIRMED -> STATUS_CORRUPT to true

        else -> STATUS_UNVERIFIED to true
    }

    /**
     * The chunk index is written under both chunkIndex and physicalChunkIndex, gap data is always
     * reported as unavailable, and the mutable linked map lets finalizeWarning be added only when
     * one is given.
     */
    fun softStopCurrentChunk(
        keepFile: File,
        chunkIndex: Int,
        segmentIndex: Int,
        stopOutcome: String,
        arDataUri: String?,
        arSampleCount: Int,
        verificationStatus: String = STATUS_UNVERIFIED,
        excludeFromAuto3d: Boolean = true,
        finalizeWarning: String? = null,
    ): Map<String, Any?> = linkedMapOf<String, Any?>(
        "uri" to fileUri(keepFile),
        "sizeBytes" to keepFile.length(),
        "chunkIndex" to chunkIndex,
        "physicalChunkIndex" to chunkIndex,
        "logicalSegmentIndex" to segmentIndex,
        "arDataUri" to arDataUri,
        "arSampleCount" to arSampleCount,
        "stopOutcome" to stopOutcome,
        "videoVerificationStatus" to verificationStatus,
        "excludeFromAuto3d" to excludeFromAuto3d,
        "gapStatus" to "UNAVAILABLE",
    ).also { chunk ->
        finalizeWarning?.let { chunk["finalizeWarning"] = it }
    }

    /**
     * Returns null when the entry has no video path or its file is missing or empty, which is how
     * rebuild skips such entries.
     */
    fun fromJournalEntry(entry: CaptureJournalEntry): Map<String, Any?>? {
        val path = entry.videoPath ?: return null
        val file = File(path)
        if (!file.exists() || file.length() <= 0L) return null

        val (verificationStatus, excludeFromAuto3d) = verificationForJournalState(entry.state)
        return mapOf<String, Any?>(
            "uri" to fileUri(file),
            "sizeBytes" to file.length(),
            "chunkIndex" to entry.chunkIndex,
            "physicalChunkIndex" to entry.chunkIndex,
            "logicalSegmentIndex" to entry.segmentIndex,
            "arDataUri" to entry.arEvidencePath?.let { "file://$it" },
            "arSampleCount" to 0,
            "stopOutcome" to (entry.stopOutcome ?: verificationStatus),
            "videoVerificationStatus" to verificationStatus,
            "excludeFromAuto3d" to excludeFromAuto3d,
            "gapNs" to entry.gapNs,
            "gapStatus" to (entry.gapStatus ?: "UNAVAILABLE"),
            "recordingRequestElapsedRealtimeNs" to entry.recordingRequestElapsedRealtimeNs,
            "recordingStartElapsedRealtimeNs" to entry.recordingStartElapsedRealtimeNs,
            "recordingStartUptimeNs" to entry.recordingStartUptimeNs,
            "recordingStartUtcMs" to entry.recordingStartUtcMs?.toDouble(),
            "recordingStartAnchorUncertaintyNs" to entry.recordingStartAnchorUncertaintyNs,
            "recordingStopElapsedRealtimeNs" to entry.recordingStopElapsedRealtimeNs,
            "firstCameraTimestampNs" to entry.firstCameraTimestampNs,
            "lastCameraTimestampNs" to entry.lastCameraTimestampNs,
            "cameraFrameCount" to entry.cameraFrameCount,
            "cameraTimestampRegressionCount" to entry.cameraTimestampRegressionCount,
            "firstPtsUs" to entry.firstPtsUs,
            "lastPtsUs" to entry.lastPtsUs,
            "videoSampleCount" to entry.videoSampleCount,
            "videoPtsRegressionCount" to entry.videoPtsRegressionCount,
            "durationUs" to entry.durationUs,
        )
    }

    fun rebuildFromJournalEntries(entries: List<CaptureJournalEntry>): List<Map<String, Any?>> {
        val out = ArrayList<Map<String, Any?>>()
        val representedUris = HashSet<String>()
        // Entries are ordered by segment index, then chunk index, so when two entries point to the
        // same file, the one earliest in that order is kept.
        entries
            .filter {
                // The listed states pass even without a video path, although fromJournalEntry then
                // drops them; any other state passes only when it has a path.
                it.state == CaptureJournalState.VERIFIED ||
                    it.state == CaptureJournalState.DONE ||
                    it.state == CaptureJournalState.CORRUPT_CONFIRMED ||
                    it.state == CaptureJournalState.UNVERIFIED_RECOVERABLE ||
                    it.state == CaptureJournalState.ORPHAN_RECOVERABLE ||
                    it.videoPath != null
            }
            .sortedWith(compareBy<CaptureJournalEntry> { it.segmentIndex }.thenBy { it.chunkIndex })
            .forEach { entry ->
                fromJournalEntry(entry)?.let { chunk ->
                    val key = uriKey(chunkUri(chunk))
                    // Only the first chunk per normalized URI is kept.
                    if (key != null && representedUris.add(key)) {
                        out.add(chunk)
                    }
                }
            }
        return out
    }

    fun withVerification(
        chunk: Map<String, Any?>,
        status: String,
        excludeFromAuto3d: Boolean,
    ): Map<String, Any?> {
        // The input map is copied, so the caller's chunk is not changed, and LinkedHashMap keeps
        // its key order.
        val updated = LinkedHashMap(chunk)
        updated["videoVerificationStatus"] = status
        updated["excludeFromAuto3d"] = excludeFromAuto3d
        return updated
    }
}
