/*
 * Lists coverage mask outcome reasons, each carrying a fixed numeric code from 0 to 9.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal enum class CoverageMaskReason(val numericCode: Int) {
    NONE(0),
    FEATURE_DISABLED(1),
    TRACKING_LOST(2),
    INVALID_POSE(3),
    STALE_EVIDENCE(4),
    WORLD_ORIGIN_RESET(5),
    INVALID_VIEWPORT(6),
    INVALID_MATRIX(7),
    NO_PROJECTED_EVIDENCE(8),
    MASK_UNAVAILABLE(9),
}
