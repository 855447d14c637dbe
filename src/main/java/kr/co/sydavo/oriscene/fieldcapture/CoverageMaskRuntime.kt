/*
 * Holds tracking and pose validity, evidence age in frames, and the world origin epoch.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal data class CoverageMaskRuntime(
    val trackingValid: Boolean,
    val poseValid: Boolean,
    val evidenceAgeFrames: Long,
    val worldOriginEpoch: Long,
)
