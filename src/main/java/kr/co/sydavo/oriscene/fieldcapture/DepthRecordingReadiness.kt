/*
 * Depth readiness snapshot: a flag, a valid sample count and a nullable age in nanoseconds.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class DepthRecordingReadiness(
    val ready: Boolean,
    val validSampleCount: Int,
    val ageNs: Long?,
)
