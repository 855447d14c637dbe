/*
 * Holds readiness, tracking and pose flags together with an evidence age counted in frames, which
 * cannot be negative.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class EvidenceRuntimeState(
    val runtimeReady: Boolean,
    val trackingValid: Boolean,
    val poseValid: Boolean,
    val evidenceAgeFrames: Long = 0L
) {
    init {
        require(evidenceAgeFrames >= 0L)
    }
}
