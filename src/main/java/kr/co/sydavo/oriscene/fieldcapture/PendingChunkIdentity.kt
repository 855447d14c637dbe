/*
 * Identifies a pending chunk by session, logical segment and physical chunk, with shorter alias
 * accessors.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class PendingChunkIdentity(
    val sessionId: String,
    val logicalSegmentIndex: Int,
    val physicalChunkIndex: Int,
) {
    val segmentIndex: Int get() = logicalSegmentIndex
    val chunkIndex: Int get() = physicalChunkIndex
}
