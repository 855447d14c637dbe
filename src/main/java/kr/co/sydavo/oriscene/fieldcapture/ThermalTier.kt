package kr.co.sydavo.oriscene.fieldcapture

/**
 * 발열 단계 — 4 단계.
 */
enum class ThermalTier {
    /**
     * Reordering these four entries changes their ordinal values and compareTo results.
     */
    NORMAL,

    FAIR,

    SERIOUS,

    CRITICAL,
}
