package kr.co.sydavo.oriscene.fieldcapture

/**
 * Keeps accepted camera-timestamp order explicit. Timestamps at or before the
 * last accepted source timestamp are reported as duplicates or regressions and
 * do not advance the gate.
 */
class FrameTimestampGate {
    private var lastAcceptedTimestampNs: Long? = null

    fun evaluate(timestampNs: Long): FrameTimestampDecision {
        // Negative timestamps throw rather than being classified.
        require(timestampNs >= 0L)
        val previous = lastAcceptedTimestampNs
        return when {
            // The first timestamp after construction or reset is always accepted.
            previous == null || timestampNs > previous -> {
                lastAcceptedTimestampNs = timestampNs
                FrameTimestampDecision.ACCEPT
            }
            timestampNs == previous -> FrameTimestampDecision.DUPLICATE
            else -> FrameTimestampDecision.REGRESSION
        }
    }

    /**
     * After reset, any non-negative timestamp is accepted next.
     */
    fun reset() {
        lastAcceptedTimestampNs = null
    }
}
