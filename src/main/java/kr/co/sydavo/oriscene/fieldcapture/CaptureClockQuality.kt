/*
 * Grades each mapping in a clock snapshot, from no anchors up to invalid.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class CaptureClockQuality {
    UNAVAILABLE,
    SINGLE_ANCHOR,
    ESTIMATED,
    LIMITED,
    INVALID
}
