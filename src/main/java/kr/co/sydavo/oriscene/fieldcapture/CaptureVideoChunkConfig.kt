package kr.co.sydavo.oriscene.fieldcapture

/**
 * Length of one physical video chunk. A recording rotates to a new MP4 file after each chunk; a
 * value of 0 or less would turn rotation off.
 */
internal object CaptureVideoChunkConfig {
    private const val CHUNK_SECONDS = 60

    fun chunkSeconds(): Int = CHUNK_SECONDS

    fun chunkDurationMs(): Long = chunkSeconds() * 1_000L
}
