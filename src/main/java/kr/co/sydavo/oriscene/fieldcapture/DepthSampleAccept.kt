/*
 * Verdicts for a depth sample: accepted, provisionally accepted, or rejected for depth or
 * confidence.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class DepthSampleAccept {
    ACCEPT,
    ACCEPT_PROVISIONAL,
    REJECT_INVALID_DEPTH,
    REJECT_CONFIDENCE,
}
