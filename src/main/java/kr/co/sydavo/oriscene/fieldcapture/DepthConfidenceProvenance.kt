/*
 * Marks whether depth confidence comes from observed depth or is absent entirely.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class DepthConfidenceProvenance {
    OBSERVED_DEPTH_CONFIDENCE,
    NO_CONFIDENCE,
}
