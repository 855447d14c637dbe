package kr.co.sydavo.oriscene.fieldcapture

/**
 * The value equals the constant's own name, so it round-trips unchanged as a string.
 */
const val SYNTHESIZED_ORPHAN_RECOVERY = "SYNTHESIZED_ORPHAN_RECOVERY"
