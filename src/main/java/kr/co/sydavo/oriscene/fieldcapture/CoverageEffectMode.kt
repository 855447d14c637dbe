/*
 * Effect levels returned by the controller, from unchanged to dim plus blur.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class CoverageEffectMode {
    UNCHANGED,
    DIM_ONLY,
    DIM_AND_BLUR
}
