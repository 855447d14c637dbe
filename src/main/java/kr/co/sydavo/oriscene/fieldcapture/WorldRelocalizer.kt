/*
 * Estimates relocalization for a session from a current pose hint.
 */
package kr.co.sydavo.oriscene.fieldcapture

interface WorldRelocalizer {
    fun estimate(
        sessionId: String,
        currentPose: RelocalizationPoseHint,
    ): RelocalizationResult
}
