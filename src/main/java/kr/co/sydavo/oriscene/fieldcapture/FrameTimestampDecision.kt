/*
 * Outcome of checking a camera timestamp against the last accepted one.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class FrameTimestampDecision {
    ACCEPT,
    DUPLICATE,
    REGRESSION,
}
