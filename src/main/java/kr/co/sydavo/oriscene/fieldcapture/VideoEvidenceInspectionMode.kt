/*
 * Names the two inspection depths, and each wireValue equals its constant name.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class VideoEvidenceInspectionMode(val wireValue: String) {
    METADATA_ONLY("METADATA_ONLY"),
    TRACK_SAMPLED("TRACK_SAMPLED"),
}
