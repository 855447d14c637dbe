/*
 * Chooses each frame whether the coverage effect is left unchanged, dimmed, or dimmed and blurred,
 * and reports why. Checks run in a fixed order and the first failing one wins, so a missing mask
 * overrides everything and blur needs every check to pass. A frame that overran its cost budget
 * starts a cooldown held in mutable state, so results depend on earlier decide calls until reset
 * clears it.
 */
package kr.co.sydavo.oriscene.fieldcapture

class CoverageEffectController(
    private val configuration: CoverageEffectConfiguration = CoverageEffectConfiguration(),
    private val blurPassSupported: Boolean
) {
    /**
     * Frames left in the post-overrun cooldown; zero lets blur resume.
     */
    private var watchdogFramesRemaining = 0

    fun decide(
        maskAvailable: Boolean,
        poseValid: Boolean,
        runtimeLimited: Boolean,
        thermalLimited: Boolean,
        previousEffectFrameCostNs: Long?
    ): CoverageEffectDecision {
        if (!maskAvailable) {
            return CoverageEffectDecision(CoverageEffectMode.UNCHANGED, CoverageEffectReason.MASK_UNAVAILABLE)
        }
        if (!configuration.dimEnabled) {
            return CoverageEffectDecision(CoverageEffectMode.UNCHANGED, CoverageEffectReason.DIM_DISABLED)
        }
        if (!poseValid) {
            return CoverageEffectDecision(CoverageEffectMode.DIM_ONLY, CoverageEffectReason.INVALID_POSE)
        }
        if (runtimeLimited) {
            return CoverageEffectDecision(CoverageEffectMode.DIM_ONLY, CoverageEffectReason.RUNTIME_LIMITED)
        }
        if (thermalLimited) {
            return CoverageEffectDecision(CoverageEffectMode.DIM_ONLY, CoverageEffectReason.THERMAL_LIMITED)
        }
        if (!configuration.blurEnabled) {
            return CoverageEffectDecision(CoverageEffectMode.DIM_ONLY, CoverageEffectReason.BLUR_DISABLED)
        }
        if (!blurPassSupported) {
            return CoverageEffectDecision(CoverageEffectMode.DIM_ONLY, CoverageEffectReason.BLUR_UNSUPPORTED)
        }
        // With the default 4 ms limit and 30 recovery frames, a 5 ms frame sets the count to 30,
        // and the next 30 frames reaching this point return WATCHDOG_COOLDOWN; earlier returns do
        // not decrement it.
        if (previousEffectFrameCostNs != null && previousEffectFrameCostNs > configuration.maximumEffectFrameCostNs) {
            watchdogFramesRemaining = configuration.watchdogRecoveryFrames
            return CoverageEffectDecision(CoverageEffectMode.DIM_ONLY, CoverageEffectReason.FRAME_BUDGET_EXCEEDED)
        }
        if (watchdogFramesRemaining > 0) {
            watchdogFramesRemaining--
            return CoverageEffectDecision(CoverageEffectMode.DIM_ONLY, CoverageEffectReason.WATCHDOG_COOLDOWN)
        }
        return CoverageEffectDecision(CoverageEffectMode.DIM_AND_BLUR, CoverageEffectReason.NONE)
    }

    fun reset() {
        watchdogFramesRemaining = 0
    }
}
