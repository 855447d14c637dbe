/*
 * Labels where quick geometry came from, each paired with the string used as its wire value.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class QuickGeometryProvenance(
    val wireValue: String,
) {
    OBSERVED_DEPTH("observed-depth"),
    OBSERVED_POINT_CLOUD("observed-point-cloud"),
    TRACKING_ONLY("tracking-only"),
    MODEL_INFERRED("model-inferred"),
    MODEL_INFERRED_DA3("model-inferred-da3"),
    UNAVAILABLE("unavailable"),
}
