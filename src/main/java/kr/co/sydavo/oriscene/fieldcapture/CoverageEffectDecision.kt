/*
 * Pairs the chosen effect mode with the reason it was chosen.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class CoverageEffectDecision(
    val mode: CoverageEffectMode,
    val reason: CoverageEffectReason
)
