/*
 * Why an effect mode was chosen; numericCode gives each reason a fixed integer, zero for NONE.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class CoverageEffectReason(val numericCode: Int) {
    NONE(0),
    MASK_UNAVAILABLE(1),
    DIM_DISABLED(2),
    BLUR_DISABLED(3),
    BLUR_UNSUPPORTED(4),
    FRAME_BUDGET_EXCEEDED(5),
    RUNTIME_LIMITED(6),
    THERMAL_LIMITED(7),
    INVALID_POSE(8),
    WATCHDOG_COOLDOWN(9)
}
