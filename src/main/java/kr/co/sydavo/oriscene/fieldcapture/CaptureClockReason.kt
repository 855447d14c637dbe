/*
 * Flags that explain a mapping's grade, each with a numeric code; NONE marks a mapping with no
 * flags.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class CaptureClockReason(val numericCode: Int) {
    NONE(0),
    NO_SAMPLES(100),
    SINGLE_ANCHOR_ONLY(110),
    DUPLICATE_SOURCE_TIMESTAMP(120),
    SOURCE_TIMESTAMP_REGRESSION(130),
    EXCESSIVE_DRIFT(140),
    HIGH_RESIDUAL(150)
}
