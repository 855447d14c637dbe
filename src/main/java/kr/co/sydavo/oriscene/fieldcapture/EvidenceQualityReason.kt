/*
 * Names why a quality state was given, each with a fixed numeric code: 1xx for availability and
 * runtime, 2xx for measurement quality, 300 for hysteresis.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class EvidenceQualityReason(val numericCode: Int) {
    NO_EVIDENCE(100),
    RUNTIME_NOT_READY(110),
    TRACKING_LOST(120),
    INVALID_POSE(130),
    STALE_EVIDENCE(140),
    INSUFFICIENT_OBSERVATIONS(200),
    CONFIDENCE_UNAVAILABLE(210),
    LOW_CONFIDENCE(220),
    LIMITED_VIEW_DIVERSITY(230),
    SHORT_CAMERA_BASELINE(240),
    HIGH_POSITION_RESIDUAL(250),
    HIGH_POSITION_VARIANCE(260),
    LOW_NORMAL_CONSISTENCY(270),
    HYSTERESIS_HOLD(300),
}
