/*
 * Moves a captured chunk's video and optional AR sidecar from cache into a per-chunk directory
 * under the pending segment directory, then records the chunk in CapturePendingJournal as DURABLE.
 * promote handles both files in one pass. promoteVideoOnly followed by promoteArSidecar does the
 * same in two steps, each writing a journal row for the same chunk. Every move goes through
 * relocateFailClosed, which throws DurableCommitException with one of the three error codes rather
 * than returning a status, so a journal write happens only after its moves succeed.
 */
package kr.co.sydavo.oriscene.fieldcapture

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * Promotes cache evidence into durable pending paths and journals them as DURABLE.
 * Fail-closed: never clears cache until durable bytes exist.
 */
object DurablePendingCommit {
    /**
     * Each code becomes both the exception's errorCode and the prefix of its message, so callers
     * can branch without parsing text.
     */
    const val COPY_FAILED = "CAPTURE_DURABLE_COPY_FAILED"
    const val ZERO_BYTE_SOURCE = "CAPTURE_DURABLE_ZERO_BYTE_SOURCE"
    const val DESTINATION_CONFLICT = "CAPTURE_DURABLE_DESTINATION_CONFLICT"

    data class Result(
        val videoFile: File,
        val arEvidenceFile: File?,
        val pendingDir: File,
    )

    class DurableCommitException(
        val errorCode: String,
        message: String,
    ) : IllegalStateException("$errorCode: $message")

    /**
     * The chunk index is zero-padded to three digits, e.g. 7 becomes "chunk-007"; indexes of 1000
     * or more get four digits.
     */
    fun pendingChunkDir(
        filesDir: File,
        sessionId: String,
        segmentIndex: Int,
        chunkIndex: Int,
    ): File =
        File(
            CapturePendingJournal.segmentDir(filesDir, sessionId, segmentIndex),
            "chunk-${chunkIndex.toString().padStart(3, '0')}",
        )

    /**
     * Relocate cache video (+ optional AR sidecar) to durable pending dir, then journal DURABLE.
     */
    fun promote(
        filesDir: File,
        sessionId: String,
        segmentIndex: Int,
        chunkIndex: Int,
        cacheVideo: File,
        cacheArEvidence: File?,
    ): Result {
        /**
         * The same chunk coordinates always resolve to the same directory, so a retry targets the
         * destination a previous attempt may already have filled.
         */
        val durableDir = pendingChunkDir(filesDir, sessionId, segmentIndex, chunkIndex)
        durableDir.mkdirs()
        val videoDest = File(durableDir, "video.mp4")
        val arDest = cacheArEvidence?.let { File(durableDir, "ar.ndjson") }
        relocateFailClosed(cacheVideo, videoDest)
        /**
         * A missing AR source is skipped silently, whereas a missing video throws.
         */
        if (cacheArEvidence != null && arDest != null && cacheArEvidence.exists()) {
            relocateFailClosed(cacheArEvidence, arDest)
        }
        /**
         * Journaling comes after both relocations, so a relocation failure leaves no DURABLE row.
         */
        CapturePendingJournal.write(
            filesDir = filesDir,
            sessionId = sessionId,
            segmentIndex = segmentIndex,
            chunkIndex = chunkIndex,
            state = CaptureJournalState.DURABLE,
            videoPath = videoDest.absolutePath,
            arEvidencePath = arDest?.takeIf { it.exists() }?.absolutePath,
        )
        return Result(videoFile = videoDest, arEvidenceFile = arDest?.takeIf { it.exists() }, pendingDir = durableDir)
    }

    /**
     * Promotes only the video and journals a video-only row.
     */
    fun promoteVideoOnly(
        filesDir: File,
        sessionId: String,
        segmentIndex: Int,
        chunkIndex: Int,
        cacheVideo: File,
    ): File {
        val durableDir = pendingChunkDir(filesDir, sessionId, segmentIndex, chunkIndex)
        durableDir.mkdirs()
        val videoDest = File(durableDir, "video.mp4")
        relocateFailClosed(cacheVideo, videoDest)
        CapturePendingJournal.write(
            filesDir = filesDir,
            sessionId = sessionId,
            segmentIndex = segmentIndex,
            chunkIndex = chunkIndex,
            state = CaptureJournalState.DURABLE,
            videoPath = videoDest.absolutePath,
            arEvidencePath = null,
        )
        return videoDest
    }

    fun promoteArSidecar(
        filesDir: File,
        sessionId: String,
        segmentIndex: Int,
        chunkIndex: Int,
        cacheArEvidence: File?,
        durableVideo: File,
    ): File? {
        // Returns null without touching the journal when there is no sidecar to move.
        if (cacheArEvidence == null || !cacheArEvidence.exists()) return null
        val durableDir = pendingChunkDir(filesDir, sessionId, segmentIndex, chunkIndex)
        durableDir.mkdirs()
        val arDest = File(durableDir, "ar.ndjson")
        relocateFailClosed(cacheArEvidence, arDest)
        // Rewrites the chunk's row with durableVideo's path, which should be the file
        // promoteVideoOnly returned, together with the sidecar path.
        CapturePendingJournal.write(
            filesDir = filesDir,
            sessionId = sessionId,
            segmentIndex = segmentIndex,
            chunkIndex = chunkIndex,
            state = CaptureJournalState.DURABLE,
            videoPath = durableVideo.absolutePath,
            arEvidencePath = arDest.takeIf { it.exists() }?.absolutePath,
        )
        return arDest.takeIf { it.exists() }
    }

    internal fun relocateFailClosed(from: File, to: File) {
        // Identical paths mean there is nothing to move, so this returns before any existence or
        // size check.
        if (from.absolutePath == to.absolutePath) return
        if (!from.exists()) {
            throw DurableCommitException(COPY_FAILED, "source missing: ${from.absolutePath}")
        }
        // Rejecting empty sources means a promoted destination is never an empty file.
        if (from.length() <= 0L) {
            throw DurableCommitException(ZERO_BYTE_SOURCE, "zero-byte source: ${from.absolutePath}")
        }
        to.parentFile?.mkdirs()
        // A non-empty destination with matching SHA-256 is treated as an earlier completed move,
        // for instance after a crash before the source was deleted. Differing bytes or an empty
        // destination raise a conflict, and the destination is never overwritten.
        if (to.exists()) {
            if (to.length() > 0L && sha256Hex(from) == sha256Hex(to)) {
                if (from.absolutePath != to.absolutePath) {
                    from.delete()
                }
                return
            }
            throw DurableCommitException(
                DESTINATION_CONFLICT,
                "durable destination exists and bytes differ: ${to.absolutePath}",
            )
        }
        // Rename is tried first and can fail across filesystems, in which case the code falls back
        // to copying.
        if (from.renameTo(to)) {
            fsyncExistingFile(to)
            return
        }
        try {
            // With overwrite false, a file that appears between the exists check and the copy
            // raises FileAlreadyExistsException instead of being overwritten.
            from.copyTo(to, overwrite = false)
            fsyncExistingFile(to)
        } catch (copyError: Exception) {
            // A partial copy of ours is removed so that a retry starts clean; a destination that
            // appeared meanwhile is not ours and stays.
            if (copyError !is FileAlreadyExistsException) to.delete()
            // A non-empty destination that survives the failure is reported with its own message.
            if (to.exists() && to.length() > 0L) {
                throw DurableCommitException(
                    COPY_FAILED,
                    "copy failed after destination appeared: ${copyError.message}",
                )
            }
            throw DurableCommitException(COPY_FAILED, copyError.message ?: "copy failed")
        }
        // Guards against a copy that finished without error but left no bytes.
        if (!to.exists() || to.length() <= 0L) {
            throw DurableCommitException(COPY_FAILED, "destination empty after copy")
        }
        // The delete result is ignored; a leftover source takes the hash-match path on the next
        // attempt.
        from.delete()
    }

    /** Syncs a file's bytes to disk without truncating it. */
    private fun fsyncExistingFile(file: File) {
        // Append mode opens the file without truncating it, and sync asks the OS to flush its
        // bytes to the device.
        FileOutputStream(file, true).use { it.fd.sync() }
    }

    /**
     * Streams the file through the digest and returns lowercase hex; adding 0x100 keeps leading
     * zeros, e.g. byte 0x0a becomes "10a" and then "0a".
     */
    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { byte ->
            Integer.toHexString(0x100 + (byte.toInt() and 0xff)).substring(1)
        }
    }
}
