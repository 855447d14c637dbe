package kr.co.sydavo.oriscene.fieldcapture

/**
 * Android native assessment for the observed-scene quality gate.
 *
 * This phone-side score is advisory only. It never marks a measurement
 * complete, guarantees accuracy, nor treats unobserved Scene Cells as
 * failures.
 */
data class ObservedSceneQualityAssessment(
    val observedSurfaceQuality: ObservedSurfaceQuality,
    val sceneCompleteness: SceneCompleteness,
    val unobservedIsFailure: Boolean = false,
    val measurementComplete: Boolean = false,
    val accuracyGuaranteed: Boolean = false,
) {
    /**
     * These flags may only be false; passing true throws IllegalArgumentException, so the score
     * stays advisory.
     */
    init {
        require(!unobservedIsFailure)
        require(!measurementComplete)
        require(!accuracyGuaranteed)
    }
}
