/*
 * Depth capture modes, each carrying the short string sent on the wire.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class DepthAcquisitionMode(val wireValue: String) {
    FULL_DEPTH("FULL"),
    RAW_DEPTH("RAW"),
}
