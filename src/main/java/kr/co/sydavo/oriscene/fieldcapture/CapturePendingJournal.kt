/*
 * Keeps one JSON journal on disk for each pending capture chunk and rebuilds recovery state from
 * those journals after a restart. write merges new field values over the stored entry and hands
 * the result to persist. persist writes an fsynced temp file, parses it back, moves the current
 * journal aside to a .prev file and renames the temp file into place. read, listForSegment and
 * reconcile walk the pending/{session}/segment-N/chunk-K tree; for chunk 0 they can fall back to
 * an older journal stored at segment level. reconcile rewrites in-progress states as
 * ORPHAN_RECOVERABLE and creates journals for chunk folders that hold only a video. Encoding and
 * decoding are hand-written string building and regex matching, not a JSON library.
 */
package kr.co.sydavo.oriscene.fieldcapture

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Stop outcome stamped on journals that reconcile creates for a chunk folder holding a video but
 * no journal. It marks those rows as rebuilt rather than written during recording.
 */
const val SYNTHESIZED_ORPHAN_RECOVERY = "SYNTHESIZED_ORPHAN_RECOVERY"

/**
 * Crash-safe durable pending capture journal. Each capture physical chunk
 * persists its own `journal.json` under
 * `filesDir/pending/{sessionId}/segment-N/chunk-K/journal.json`. Legacy single-chunk rows
 * (stored directly under `segment-N/journal.json`) are read as `chunkIndex=0` only until the next
 * [write] persists a chunk-scoped row.
 *
 * Journal validity:
 *   - canonical parseable chunk rows are trusted;
 *   - legacy segment rows are only used when no chunk-scoped row replaces them;
 *   - a chunk video file without any journal is reported as ORPHAN_RECOVERABLE (never raw-deleted).
 */
internal object CapturePendingJournal {

    /** Test-only: forces the atomic promote (TMP → journal.json rename) to fail. */
    @Volatile
    internal var forcePromoteFailureForTest: Boolean = false

    private const val JOURNAL_FILE = "journal.json"
    /**
     * Scratch file where the new JSON is written and checked before it replaces journal.json.
     */
    private const val JOURNAL_TMP = "journal.json.tmp"
    /**
     * Holds the journal that was current before the last persist that got past the rotate step.
     * persist deletes any older copy before rotating into this name.
     */
    private const val JOURNAL_PREV = "journal.json.prev"
    private const val VIDEO_FILE = "video.mp4"

    /**
     * Accepts any run of digits, so chunk-007, chunk-7 and chunk-1000 parse as 7, 7 and 1000.
     */
    private val CHUNK_DIR = Regex("^chunk-(\\d+)$")
    private val SEGMENT_DIR = Regex("^segment-(\\d+)$")

    /**
     * Every journal path sits under filesDir/pending, and sessionId is used as a path segment
     * exactly as given.
     */
    fun pendingRoot(filesDir: File): File = File(filesDir, "pending")

    fun segmentDir(filesDir: File, sessionId: String, segmentIndex: Int): File =
        File(pendingRoot(filesDir), "$sessionId/segment-$segmentIndex")

    /**
     * Pads the index to three digits, so chunk 7 becomes chunk-007. An index of 1234 stays
     * chunk-1234 because padStart never truncates.
     */
    fun chunkDir(filesDir: File, sessionId: String, segmentIndex: Int, chunkIndex: Int): File =
        File(segmentDir(filesDir, sessionId, segmentIndex), "chunk-${chunkIndex.toString().padStart(3, '0')}")

    /**
     * Persists [state] for [chunkIndex] (and optional artifact paths / stop evidence). Existing
     * chunk journal fields are preserved when not overridden.
     */
    fun write(
        filesDir: File,
        sessionId: String,
        segmentIndex: Int,
        chunkIndex: Int = 0,
        state: CaptureJournalState,
        videoPath: String? = null,
        arEvidencePath: String? = null,
        stopOutcome: String? = null,
        gapNs: String? = null,
        gapStatus: String? = null,
        recordingRequestElapsedRealtimeNs: String? = null,
        recordingStartElapsedRealtimeNs: String? = null,
        recordingStartUptimeNs: String? = null,
        recordingStartUtcMs: Long? = null,
        recordingStartAnchorUncertaintyNs: String? = null,
        recordingStopElapsedRealtimeNs: String? = null,
        firstCameraTimestampNs: String? = null,
        lastCameraTimestampNs: String? = null,
        cameraFrameCount: String? = null,
        cameraTimestampRegressionCount: String? = null,
        firstPtsUs: String? = null,
        lastPtsUs: String? = null,
        videoSampleCount: String? = null,
        videoPtsRegressionCount: String? = null,
        durationUs: String? = null,
    ): CaptureJournalEntry {
        val dir = chunkDir(filesDir, sessionId, segmentIndex, chunkIndex).also { it.mkdirs() }
        // Reading first lets each null argument keep the stored value, so callers can update one
        // field at a time; a null argument cannot clear a stored field. For chunk 0 with no chunk
        // file, the stored values come from the legacy segment journal, which moves them into the
        // new chunk row.
        val existing = read(filesDir, sessionId, segmentIndex, chunkIndex)
        // updatedAtMs is always refreshed. legacySegmentScoped is false because the row is stored
        // under the chunk folder; the legacy segment file is left where it is.
        val entry = CaptureJournalEntry(
            sessionId = sessionId,
            segmentIndex = segmentIndex,
            chunkIndex = chunkIndex,
            state = state,
            videoPath = videoPath ?: existing?.videoPath,
            arEvidencePath = arEvidencePath ?: existing?.arEvidencePath,
            stopOutcome = stopOutcome ?: existing?.stopOutcome,
            updatedAtMs = System.currentTimeMillis(),
            gapNs = gapNs ?: existing?.gapNs,
            gapStatus = gapStatus ?: existing?.gapStatus,
            recordingRequestElapsedRealtimeNs = recordingRequestElapsedRealtimeNs
                ?: existing?.recordingRequestElapsedRealtimeNs,
            recordingStartElapsedRealtimeNs = recordingStartElapsedRealtimeNs
                ?: existing?.recordingStartElapsedRealtimeNs,
            recordingStartUptimeNs = recordingStartUptimeNs ?: existing?.recordingStartUptimeNs,
            recordingStartUtcMs = recordingStartUtcMs ?: existing?.recordingStartUtcMs,
            recordingStartAnchorUncertaintyNs = recordingStartAnchorUncertaintyNs
                ?: existing?.recordingStartAnchorUncertaintyNs,
            recordingStopElapsedRealtimeNs = recordingStopElapsedRealtimeNs
                ?: existing?.recordingStopElapsedRealtimeNs,
            firstCameraTimestampNs = firstCameraTimestampNs ?: existing?.firstCameraTimestampNs,
            lastCameraTimestampNs = lastCameraTimestampNs ?: existing?.lastCameraTimestampNs,
            cameraFrameCount = cameraFrameCount ?: existing?.cameraFrameCount,
            cameraTimestampRegressionCount = cameraTimestampRegressionCount
                ?: existing?.cameraTimestampRegressionCount,
            firstPtsUs = firstPtsUs ?: existing?.firstPtsUs,
            lastPtsUs = lastPtsUs ?: existing?.lastPtsUs,
            videoSampleCount = videoSampleCount ?: existing?.videoSampleCount,
            videoPtsRegressionCount = videoPtsRegressionCount ?: existing?.videoPtsRegressionCount,
            durationUs = durationUs ?: existing?.durationUs,
            legacySegmentScoped = false,
        )
        // persist throws IOException if the temp file cannot be checked or renamed, so a returned
        // entry has already reached journal.json.
        persist(dir, entry)
        return entry
    }

    /**
     * Reads the journal for a specific chunk. Legacy `segment-N/journal.json` is only accepted
     * when [chunkIndex] is 0 (single-chunk migration path).
     */
    fun read(
        filesDir: File,
        sessionId: String,
        segmentIndex: Int,
        chunkIndex: Int = 0,
    ): CaptureJournalEntry? {
        val chunkFile = File(chunkDir(filesDir, sessionId, segmentIndex, chunkIndex), JOURNAL_FILE)
        // A chunk file wins whenever it exists, even if it fails to parse. In that case null is
        // returned and the legacy file is not consulted.
        if (chunkFile.exists()) {
            return parse(chunkFile.readText(Charsets.UTF_8), sessionId, segmentIndex, chunkIndex, false)
        }
        if (chunkIndex != 0) return null
        val legacy = File(segmentDir(filesDir, sessionId, segmentIndex), JOURNAL_FILE)
        if (!legacy.exists()) return null
        // Here 0 is only the fallback chunk index; a chunkIndex or physicalChunkIndex key inside
        // the file still takes priority in parse. The legacy flag tells reconcile to write the row
        // back to the segment folder.
        return parse(legacy.readText(Charsets.UTF_8), sessionId, segmentIndex, 0, legacySegmentScoped = true)
    }

    /** Lists all chunk journals for a logical segment (ascending physical chunk index). */
    fun listForSegment(filesDir: File, sessionId: String, segmentIndex: Int): List<CaptureJournalEntry> {
        val segment = segmentDir(filesDir, sessionId, segmentIndex)
        if (!segment.isDirectory) return emptyList()
        val entries = mutableListOf<CaptureJournalEntry>()
        // Set as soon as any chunk folder has a journal file, even one that fails to parse. When
        // set, it suppresses the legacy fallback below.
        var sawChunkJournal = false
        segment.listFiles()?.forEach { child ->
            if (!child.isDirectory) return@forEach
            val match = CHUNK_DIR.matchEntire(child.name) ?: return@forEach
            // A digit run too long for Int gives null here, and that folder is skipped.
            val chunkIndex = match.groupValues[1].toIntOrNull() ?: return@forEach
            val journal = File(child, JOURNAL_FILE)
            if (journal.exists()) {
                sawChunkJournal = true
                parse(journal.readText(Charsets.UTF_8), sessionId, segmentIndex, chunkIndex, false)
                    ?.let(entries::add)
            }
        }
        // No chunk journal file was found, so read for chunk 0 can only return the legacy segment
        // row, if one exists.
        if (!sawChunkJournal) {
            read(filesDir, sessionId, segmentIndex, 0)?.let(entries::add)
        }
        // Sorts by the parsed chunkIndex, because listFiles makes no promise about order.
        return entries.sortedBy { it.chunkIndex }
    }

    /**
     * Walks every session and segment folder under pending and returns the entries that still need
     * attention. In-progress entries are rewritten on disk as ORPHAN_RECOVERABLE first. DONE
     * entries, unparseable journals and chunk folders with neither a journal nor a non-empty video
     * add nothing to the result.
     */
    fun reconcile(filesDir: File): List<CaptureJournalEntry> {
        val root = pendingRoot(filesDir)
        if (!root.isDirectory) return emptyList()
        val recovered = mutableListOf<CaptureJournalEntry>()
        root.listFiles()?.forEach { sessionDir ->
            if (!sessionDir.isDirectory) return@forEach
            sessionDir.listFiles()?.forEach { segmentDir ->
                if (!segmentDir.isDirectory) return@forEach
                // Directories not named segment-N fall back to segment 0.
                val segmentIndex = SEGMENT_DIR.matchEntire(segmentDir.name)
                    ?.groupValues?.get(1)?.toIntOrNull() ?: 0
                var sawChunkJournal = false

                segmentDir.listFiles()?.forEach { child ->
                    if (!child.isDirectory) return@forEach
                    val chunkMatch = CHUNK_DIR.matchEntire(child.name) ?: return@forEach
                    val chunkIndex = chunkMatch.groupValues[1].toIntOrNull() ?: return@forEach
                    val journal = File(child, JOURNAL_FILE)
                    // A chunk folder without a journal produces an entry only if it holds a
                    // non-empty video.mp4.
                    if (!journal.exists()) {
                        synthesizeOrphanFromVideo(filesDir, sessionDir.name, segmentIndex, chunkIndex, child)
                            ?.let(recovered::add)
                        return@forEach
                    }
                    // Set before parsing, so an unreadable chunk journal still counts as seen for
                    // the legacy check below.
                    sawChunkJournal = true
                    val entry = parse(
                        journal.readText(Charsets.UTF_8),
                        fallbackSessionId = sessionDir.name,
                        fallbackSegmentIndex = segmentIndex,
                        chunkIndex = chunkIndex,
                        legacySegmentScoped = false,
                    )
                    // Unparseable chunk journals are skipped and left on disk.
                    if (entry == null) return@forEach
                    reconcileEntry(filesDir, entry)?.let(recovered::add)
                }

                val legacyJournal = File(segmentDir, JOURNAL_FILE)
                if (legacyJournal.exists()) {
                    val legacy = parse(
                        legacyJournal.readText(Charsets.UTF_8),
                        sessionDir.name,
                        segmentIndex,
                        chunkIndex = 0,
                        legacySegmentScoped = true,
                    )
                    if (legacy != null) {
                        // The legacy segment row is reconciled only when no chunk row replaces it.
                        // That is the case when no chunk journal was seen, when chunk 0 has no
                        // journal file so read returns the legacy row again, or when chunk 0's
                        // file fails to parse. A parseable chunk-000 journal wins and the legacy
                        // row is ignored.
                        val chunkZero = if (sawChunkJournal) {
                            read(filesDir, legacy.sessionId, legacy.segmentIndex, 0)
                        } else {
                            null
                        }
                        if (chunkZero == null || chunkZero.legacySegmentScoped) {
                            reconcileEntry(filesDir, legacy)?.let(recovered::add)
                        }
                    }
                }
            }
        }
        return recovered
    }

    /**
     * Checks whether the chunk journal has reached DONE; journals are kept on disk either way.
     */
    fun maybePruneDone(
        filesDir: File,
        sessionId: String,
        segmentIndex: Int,
        chunkIndex: Int = 0,
    ) {
        val entry = read(filesDir, sessionId, segmentIndex, chunkIndex) ?: return
        if (entry.state != CaptureJournalState.DONE) return
    }

    /**
     * Creates a journal for a chunk folder that holds a regular, non-empty video.mp4 but no
     * journal. An empty or missing video returns null and writes nothing. The absolute video path
     * and the synthesized stop outcome are stored. All other fields stay null, except for chunk 0,
     * where write's merge can copy them from a legacy segment journal.
     */
    private fun synthesizeOrphanFromVideo(
        filesDir: File,
        sessionId: String,
        segmentIndex: Int,
        chunkIndex: Int,
        chunkDir: File,
    ): CaptureJournalEntry? {
        val video = File(chunkDir, VIDEO_FILE)
        if (!video.isFile || video.length() <= 0L) return null
        return write(
            filesDir = filesDir,
            sessionId = sessionId,
            segmentIndex = segmentIndex,
            chunkIndex = chunkIndex,
            state = CaptureJournalState.ORPHAN_RECOVERABLE,
            videoPath = video.absolutePath,
            stopOutcome = SYNTHESIZED_ORPHAN_RECOVERY,
        )
    }

    /**
     * DONE is dropped. VERIFIED, FAILED, UNVERIFIED_RECOVERABLE and CORRUPT_CONFIRMED are returned
     * as read, without touching disk. The five in-progress states, including ORPHAN_RECOVERABLE
     * itself, are saved again as ORPHAN_RECOVERABLE with a new updatedAtMs.
     */
    private fun reconcileEntry(filesDir: File, entry: CaptureJournalEntry): CaptureJournalEntry? {
        return when (entry.state) {
            CaptureJournalState.DONE -> null
            CaptureJournalState.VERIFIED,
            CaptureJournalState.FAILED,
            -> entry
            CaptureJournalState.UNVERIFIED_RECOVERABLE,
            CaptureJournalState.CORRUPT_CONFIRMED,
            -> entry
            CaptureJournalState.RECORDING,
            CaptureJournalState.STOPPING,
            CaptureJournalState.DURABLE,
            CaptureJournalState.INSPECTING,
            CaptureJournalState.ORPHAN_RECOVERABLE,
            -> {
                // Legacy rows are written back into the segment folder with their flag kept. Going
                // through write would create a chunk-000 journal instead.
                if (entry.legacySegmentScoped) {
                    val orphan = entry.copy(
                        state = CaptureJournalState.ORPHAN_RECOVERABLE,
                        updatedAtMs = System.currentTimeMillis(),
                    )
                    persist(segmentDir(filesDir, entry.sessionId, entry.segmentIndex), orphan)
                    orphan
                } else {
                    // Every field is passed on, so the stored row matches the old entry except for
                    // state, updatedAtMs and the legacy flag, which write sets to false.
                    write(
                        filesDir = filesDir,
                        sessionId = entry.sessionId,
                        segmentIndex = entry.segmentIndex,
                        chunkIndex = entry.chunkIndex,
                        state = CaptureJournalState.ORPHAN_RECOVERABLE,
                        videoPath = entry.videoPath,
                        arEvidencePath = entry.arEvidencePath,
                        stopOutcome = entry.stopOutcome,
                        gapNs = entry.gapNs,
                        gapStatus = entry.gapStatus,
                        recordingRequestElapsedRealtimeNs = entry.recordingRequestElapsedRealtimeNs,
                        recordingStartElapsedRealtimeNs = entry.recordingStartElapsedRealtimeNs,
                        recordingStartUptimeNs = entry.recordingStartUptimeNs,
                        recordingStartUtcMs = entry.recordingStartUtcMs,
                        recordingStartAnchorUncertaintyNs = entry.recordingStartAnchorUncertaintyNs,
                        recordingStopElapsedRealtimeNs = entry.recordingStopElapsedRealtimeNs,
                        firstCameraTimestampNs = entry.firstCameraTimestampNs,
                        lastCameraTimestampNs = entry.lastCameraTimestampNs,
                        cameraFrameCount = entry.cameraFrameCount,
                        cameraTimestampRegressionCount = entry.cameraTimestampRegressionCount,
                        firstPtsUs = entry.firstPtsUs,
                        lastPtsUs = entry.lastPtsUs,
                        videoSampleCount = entry.videoSampleCount,
                        videoPtsRegressionCount = entry.videoPtsRegressionCount,
                        durationUs = entry.durationUs,
                    )
                }
            }
        }
    }

    /**
     * Writes the JSON to journal.json.tmp and fsyncs it, parses it back, moves any current
     * journal.json to journal.json.prev, then renames the temp file into place. Each failure
     * throws an IOException whose message names the step that failed.
     */
    private fun persist(dir: File, entry: CaptureJournalEntry) {
        dir.mkdirs()
        val json = encode(entry)
        val target = File(dir, JOURNAL_FILE)
        val tmp = File(dir, JOURNAL_TMP)
        val prev = File(dir, JOURNAL_PREV)
        writeFsynced(tmp, json)
        // parse returns null only when it throws; field values are not compared with entry.
        val parsedTmp = parse(
            tmp.readText(Charsets.UTF_8),
            entry.sessionId,
            entry.segmentIndex,
            entry.chunkIndex,
            entry.legacySegmentScoped,
        )
        if (parsedTmp == null) {
            tmp.delete()
            throw IOException("JOURNAL_TMP_INVALID")
        }
        var rotatedToPrev = false
        if (target.exists()) {
            // Clearing the old .prev first means the rename below never targets an existing file.
            if (prev.exists() && !prev.delete()) {
                tmp.delete()
                throw IOException("JOURNAL_PREV_CLEAR_FAILED")
            }
            if (!target.renameTo(prev)) {
                tmp.delete()
                throw IOException("JOURNAL_PREV_ROTATE_FAILED")
            }
            rotatedToPrev = true
        }
        // The test flag skips the rename so the restore path below can run.
        val promoted = if (forcePromoteFailureForTest) false else tmp.renameTo(target)
        if (!promoted) {
            // If journal.json is now missing, the previous journal is moved back from .prev. If
            // that restore also fails, a distinct error is thrown and the temp file is left on
            // disk.
            if (!target.exists() && rotatedToPrev && prev.exists() && !prev.renameTo(target)) {
                throw IOException("JOURNAL_PROMOTE_FAILED_RESTORE_FAILED")
            }
            tmp.delete()
            throw IOException("JOURNAL_PROMOTE_FAILED")
        }
    }

    private fun writeFsynced(file: File, json: String) {
        FileOutputStream(file).use { out ->
            out.write(json.toByteArray(Charsets.UTF_8))
            // The sync forces the bytes to storage before the file is closed and later renamed
            // into place.
            out.fd.sync()
        }
    }

    /**
     * Builds single-line JSON in a fixed key order. String fields become quoted strings or null;
     * the indexes, recordingStartUtcMs and updatedAtMs are written as bare numbers. updatedAtMs
     * comes last so no trailing comma is written.
     */
    private fun encode(entry: CaptureJournalEntry): String = buildString {
        append('{')
        append("\"sessionId\":").append(quote(entry.sessionId)).append(',')
        // Logical and physical aliases; parse falls back to the legacy names.
        append("\"segmentIndex\":").append(entry.segmentIndex).append(',')
        append("\"logicalSegmentIndex\":").append(entry.segmentIndex).append(',')
        append("\"chunkIndex\":").append(entry.chunkIndex).append(',')
        append("\"physicalChunkIndex\":").append(entry.chunkIndex).append(',')
        append("\"state\":").append(quote(entry.state.wireValue)).append(',')
        append("\"videoPath\":").append(nullableQuote(entry.videoPath)).append(',')
        append("\"arEvidencePath\":").append(nullableQuote(entry.arEvidencePath)).append(',')
        append("\"stopOutcome\":").append(nullableQuote(entry.stopOutcome)).append(',')
        append("\"gapNs\":").append(nullableQuote(entry.gapNs)).append(',')
        append("\"gapStatus\":").append(nullableQuote(entry.gapStatus)).append(',')
        append("\"recordingRequestElapsedRealtimeNs\":")
            .append(nullableQuote(entry.recordingRequestElapsedRealtimeNs)).append(',')
        append("\"recordingStartElapsedRealtimeNs\":")
            .append(nullableQuote(entry.recordingStartElapsedRealtimeNs)).append(',')
        append("\"recordingStartUptimeNs\":")
            .append(nullableQuote(entry.recordingStartUptimeNs)).append(',')
        append("\"recordingStartUtcMs\":")
            .append(entry.recordingStartUtcMs?.toString() ?: "null").append(',')
        append("\"recordingStartAnchorUncertaintyNs\":")
            .append(nullableQuote(entry.recordingStartAnchorUncertaintyNs)).append(',')
        append("\"recordingStopElapsedRealtimeNs\":")
            .append(nullableQuote(entry.recordingStopElapsedRealtimeNs)).append(',')
        append("\"firstCameraTimestampNs\":")
            .append(nullableQuote(entry.firstCameraTimestampNs)).append(',')
        append("\"lastCameraTimestampNs\":")
            .append(nullableQuote(entry.lastCameraTimestampNs)).append(',')
        append("\"cameraFrameCount\":")
            .append(nullableQuote(entry.cameraFrameCount)).append(',')
        append("\"cameraTimestampRegressionCount\":")
            .append(nullableQuote(entry.cameraTimestampRegressionCount)).append(',')
        append("\"firstPtsUs\":").append(nullableQuote(entry.firstPtsUs)).append(',')
        append("\"lastPtsUs\":").append(nullableQuote(entry.lastPtsUs)).append(',')
        append("\"videoSampleCount\":")
            .append(nullableQuote(entry.videoSampleCount)).append(',')
        append("\"videoPtsRegressionCount\":")
            .append(nullableQuote(entry.videoPtsRegressionCount)).append(',')
        append("\"durationUs\":").append(nullableQuote(entry.durationUs)).append(',')
        append("\"updatedAtMs\":").append(entry.updatedAtMs)
        append('}')
    }

    /**
     * Pulls each key out with its own regex, so key order, whitespace and extra keys do not
     * matter. A missing key becomes null or the fallback value passed in.
     */
    private fun parse(
        raw: String,
        fallbackSessionId: String,
        fallbackSegmentIndex: Int,
        chunkIndex: Int,
        legacySegmentScoped: Boolean,
    ): CaptureJournalEntry? {
        return try {
            // physicalChunkIndex beats chunkIndex, and the caller's index is used only when
            // neither key is present. For example, a legacy file with no index keys, read for
            // chunk 0, yields chunkIndex 0.
            val physicalChunk = intField(raw, "physicalChunkIndex")
                ?: intField(raw, "chunkIndex")
                ?: chunkIndex
            CaptureJournalEntry(
                sessionId = stringField(raw, "sessionId") ?: fallbackSessionId,
                segmentIndex = intField(raw, "logicalSegmentIndex")
                    ?: intField(raw, "segmentIndex")
                    ?: fallbackSegmentIndex,
                chunkIndex = physicalChunk,
                state = CaptureJournalState.fromWire(stringField(raw, "state")),
                videoPath = stringField(raw, "videoPath"),
                arEvidencePath = stringField(raw, "arEvidencePath"),
                stopOutcome = stringField(raw, "stopOutcome"),
                updatedAtMs = longField(raw, "updatedAtMs") ?: 0L,
                gapNs = stringField(raw, "gapNs"),
                gapStatus = stringField(raw, "gapStatus"),
                recordingRequestElapsedRealtimeNs = stringField(raw, "recordingRequestElapsedRealtimeNs"),
                recordingStartElapsedRealtimeNs = stringField(raw, "recordingStartElapsedRealtimeNs"),
                recordingStartUptimeNs = stringField(raw, "recordingStartUptimeNs"),
                recordingStartUtcMs = longField(raw, "recordingStartUtcMs"),
                recordingStartAnchorUncertaintyNs = stringField(raw, "recordingStartAnchorUncertaintyNs"),
                recordingStopElapsedRealtimeNs = stringField(raw, "recordingStopElapsedRealtimeNs"),
                firstCameraTimestampNs = stringField(raw, "firstCameraTimestampNs"),
                lastCameraTimestampNs = stringField(raw, "lastCameraTimestampNs"),
                cameraFrameCount = stringField(raw, "cameraFrameCount"),
                cameraTimestampRegressionCount = stringField(raw, "cameraTimestampRegressionCount"),
                firstPtsUs = stringField(raw, "firstPtsUs"),
                lastPtsUs = stringField(raw, "lastPtsUs"),
                videoSampleCount = stringField(raw, "videoSampleCount"),
                videoPtsRegressionCount = stringField(raw, "videoPtsRegressionCount"),
                durationUs = stringField(raw, "durationUs"),
                legacySegmentScoped = legacySegmentScoped,
            )
        } catch (_: Exception) {
            // Any exception yields null, which callers treat as an unreadable journal.
            null
        }
    }

    private fun stringField(raw: String, key: String): String? {
        // Matches the key followed by either null or a quoted body that may contain backslash
        // escapes.
        val pattern = Regex("\"$key\"\\s*:\\s*(null|\"((?:\\\\.|[^\"\\\\])*)\")")
        val match = pattern.find(raw) ?: return null
        if (match.groupValues[1] == "null") return null
        // Undoes only the two escapes that quote produces, quotes first. For example, a stored
        // body of \\\" decodes to \". Other escape sequences are left as written.
        return match.groupValues[2]
            .replace("\\\"", "\"")
            .replace("\\\\", "\\")
    }

    private fun intField(raw: String, key: String): Int? {
        // Takes the first integer after the key. A value too large for Int gives null, so parse
        // moves on to the next alias or the fallback.
        val pattern = Regex("\"$key\"\\s*:\\s*(-?\\d+)")
        return pattern.find(raw)?.groupValues?.get(1)?.toIntOrNull()
    }

    private fun longField(raw: String, key: String): Long? {
        // Same pattern as intField, but the value is read as a Long.
        val pattern = Regex("\"$key\"\\s*:\\s*(-?\\d+)")
        return pattern.find(raw)?.groupValues?.get(1)?.toLongOrNull()
    }

    /**
     * Backslashes are escaped before quotes so the backslashes added for quotes are not doubled.
     * Control characters are written unchanged.
     */
    private fun quote(value: String): String =
        "\"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\""

    private fun nullableQuote(value: String?): String =
        if (value == null) "null" else quote(value)
}
