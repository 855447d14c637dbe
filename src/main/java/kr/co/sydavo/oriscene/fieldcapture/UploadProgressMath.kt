/*
 * Turns per-file hashing and transfer progress into a job-wide fraction and job-wide byte counts.
 * Each file's own progress splits into a 15% hashing share and an 85% transfer share. Across the
 * job, files are weighted by size, and non-positive sizes count as zero. progressFromFileBytes
 * chains filePhaseProgressFraction into overallProgressFraction, while uploadedAndTotalBytes adds
 * raw bytes without the phase weights. File indexes outside the array are clamped to it.
 */
package kr.co.sydavo.oriscene.fieldcapture

/**
 * 파일 바이트·해시 진행률을 작업 전체 기준 0.0~1.0 로 환산한다.
 */
object UploadProgressMath {
    enum class Phase {
        HASHING,
        UPLOADING,
        COMPLETED,
    }

    /**
     * The two weights sum to 1.0, so UPLOADING with all bytes sent reaches the same 1.0 as
     * COMPLETED.
     */
    const val FILE_HASH_WEIGHT = 0.15
    const val FILE_TRANSFER_WEIGHT = 0.85

    /** (bytesDone, sizeBytes) → 0~1. */
    fun normalizeByteFraction(bytesDone: Long, sizeBytes: Long): Double {
        // A non-positive size returns 0 even when bytesDone is positive.
        if (sizeBytes <= 0) return 0.0
        if (bytesDone <= 0) return 0.0
        if (bytesDone >= sizeBytes) return 1.0
        return bytesDone.toDouble() / sizeBytes.toDouble()
    }

    fun filePhaseProgressFraction(phase: Phase, bytesDone: Long, sizeBytes: Long): Double {
        if (phase == Phase.COMPLETED) return 1.0
        val within = normalizeByteFraction(bytesDone, sizeBytes)
        return when (phase) {
            // Example: hashing half a file gives 0.5 × 0.15 = 0.075, and uploading half gives 0.15
            // + 0.5 × 0.85 = 0.575.
            Phase.HASHING -> within * FILE_HASH_WEIGHT
            Phase.UPLOADING -> FILE_HASH_WEIGHT + within * FILE_TRANSFER_WEIGHT
            Phase.COMPLETED -> 1.0
        }
    }

    fun totalBytes(fileSizes: LongArray): Long =
        fileSizes.fold(0L) { acc, size -> if (size > 0) acc + size else acc }

    data class ByteProgress(val uploadedBytes: Long, val totalBytes: Long)

    /**
     * 진행 콜백의 파일 로컬 bytes 를 작업 전체 누적 바이트로 환산한다.
     * 이전 파일까지는 완료 바이트로 합산하고, 현재 파일은 phase 가중치 없이
     * 실제 해시/전송 바이트를 그대로 더한다.
     */
    fun uploadedAndTotalBytes(
        fileSizes: LongArray,
        fileIndex: Int,
        phase: Phase,
        bytesDone: Long,
    ): ByteProgress {
        if (fileSizes.isEmpty()) return ByteProgress(0L, 0L)
        val total = totalBytes(fileSizes)
        /**
         * An out-of-range index is clamped; index 5 with three files is treated as the last file.
         */
        val safeIndex = fileIndex.coerceIn(0..fileSizes.lastIndex)
        var uploaded = 0L
        for (index in 0 until safeIndex) {
            val size = fileSizes[index]
            if (size > 0) uploaded += size
        }
        val currentSize = fileSizes[safeIndex].takeIf { it > 0 } ?: 0L
        /**
         * bytesDone is capped only when the file size is known; for a file of size 0 the raw count
         * is added and only the later cap to total applies. Example: sizes [100, 0], index 1, 50
         * bytes gives 150, reported as 100.
         */
        val currentDone =
            when (phase) {
                Phase.COMPLETED -> currentSize
                else -> bytesDone.coerceAtLeast(0L).let { done ->
                    if (currentSize > 0L) done.coerceAtMost(currentSize) else done
                }
            }
        uploaded += currentDone
        return ByteProgress(
            uploadedBytes = if (total > 0L) uploaded.coerceAtMost(total) else uploaded,
            totalBytes = total,
        )
    }

    fun overallProgressFraction(fileSizes: LongArray, fileIndex: Int, fileFraction: Double): Double {
        if (fileSizes.isEmpty()) return 0.0
        val total = totalBytes(fileSizes)
        val clampedFileFraction = fileFraction.coerceIn(0.0, 1.0)
        val safeIndex = fileIndex.coerceIn(0..fileSizes.lastIndex)
        // When no size is known, files count equally. Example: 4 files, index 1, fraction 0.5
        // gives 1.5 / 4 = 0.375.
        if (total <= 0L) {
            return ((safeIndex + clampedFileFraction) / fileSizes.size.toDouble()).coerceIn(0.0, 1.0)
        }
        var completedBytes = 0.0
        for (index in 0 until safeIndex) {
            val size = fileSizes[index]
            if (size > 0) completedBytes += size.toDouble()
        }
        val currentSize = fileSizes[safeIndex].takeIf { it > 0 } ?: 0L
        // Example: sizes [100, 300], index 1, fraction 0.5 gives (100 + 150) / 400 = 0.625.
        completedBytes += currentSize.toDouble() * clampedFileFraction
        return (completedBytes / total.toDouble()).coerceIn(0.0, 1.0)
    }

    fun progressFromFileBytes(
        fileSizes: LongArray,
        fileIndex: Int,
        phase: Phase,
        bytesDone: Long,
    ): Double {
        // An out-of-range index gives size 0 here, so the fraction is 0, or 1 when COMPLETED.
        // overallProgressFraction then applies that fraction to the clamped last file.
        val fileSize = fileSizes.getOrElse(fileIndex) { 0L }
        val fileFraction = filePhaseProgressFraction(phase, bytesDone, fileSize)
        return overallProgressFraction(fileSizes, fileIndex, fileFraction)
    }
}
