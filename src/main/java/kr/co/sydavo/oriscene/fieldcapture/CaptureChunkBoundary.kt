package kr.co.sydavo.oriscene.fieldcapture

/**
 * Pure mapping rules for native chunk boundaries.
 */
internal object CaptureChunkBoundary {
  /** Expected internal marker count for [physicalChunkCount] physical chunks. */
  fun expectedBoundaryCount(physicalChunkCount: Int): Int {
    require(physicalChunkCount >= 0) {
      "physicalChunkCount must be >= 0 (got $physicalChunkCount)"
    }
    // Markers sit between chunks: 3 chunks give 2 markers, and 0 or 1 chunk gives 0.
    return (physicalChunkCount - 1).coerceAtLeast(0)
  }

  /**
   * The next physical chunk index is monotonic within a logical segment.
   */
  fun nextPhysicalChunkIndex(completedChunkIndex: Int): Int {
    require(completedChunkIndex >= 0) {
      "completedChunkIndex must be >= 0 (got $completedChunkIndex)"
    }
    return completedChunkIndex + 1
  }

  /**
   * Maps a physical chunk of a logical segment to its ordinal in the package,
   * offset by the chunk counts of earlier segments in [priorLogicalChunkCounts].
   */
  fun packageOrdinal(
    logicalSegmentIndex: Int,
    physicalChunkIndex: Int,
    priorLogicalChunkCounts: IntArray,
  ): Int {
    require(logicalSegmentIndex >= 0) {
      "logicalSegmentIndex must be >= 0 (got $logicalSegmentIndex)"
    }
    require(physicalChunkIndex >= 0) {
      "physicalChunkIndex must be >= 0 (got $physicalChunkIndex)"
    }
    var priorPackageChunks = 0
    // Sums the chunk counts of earlier segments, treating missing entries as zero. For example,
    // counts [3, 2] with segment 2, chunk 1 give 3+2+1 = 6.
    for (index in 0 until logicalSegmentIndex) {
      if (index < priorLogicalChunkCounts.size) priorPackageChunks += priorLogicalChunkCounts[index]
    }
    return priorPackageChunks + physicalChunkIndex
  }
}
