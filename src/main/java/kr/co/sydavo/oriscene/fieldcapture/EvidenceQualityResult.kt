/*
 * Holds one evaluation outcome, keeping the raw state beside the reported state;
 * numericReasonCodes maps the reasons to their codes in the same order.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class EvidenceQualityResult(
    val state: EvidenceQualityState,
    val rawState: EvidenceQualityState,
    val reasons: List<EvidenceQualityReason>,
    val metrics: EvidenceQualityMetrics,
    val copy: EvidenceQualityCopy,
    val wireframeStyle: WireframeLineStyle,
) {
    val numericReasonCodes: List<Int>
        get() = reasons.map { reason -> reason.numericCode }
}
