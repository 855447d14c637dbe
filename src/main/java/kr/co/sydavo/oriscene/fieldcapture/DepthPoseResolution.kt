/*
 * Holds the pose, intrinsics and optional CPU image mapping resolved for one depth frame, with the
 * outcome of matching depth to a pose.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class DepthPoseResolution(
    val poseMatrix: FloatArray,
    val poseTimestampNs: Long,
    val intrinsics: DepthCameraIntrinsics,
    val cpuImageMapping: DepthCpuImageMapping?,
    val matched: Boolean,
    val depthToPoseDeltaNs: Long,
    val policy: DepthPoseMatchPolicy,
    val interpolated: Boolean = false,
) {
    /**
     * A matched result is still ineligible when its policy is FULL_UNMATCHED_CURRENT_FALLBACK.
     */
    val canonicalFusionEligible: Boolean
        get() = matched && policy != DepthPoseMatchPolicy.FULL_UNMATCHED_CURRENT_FALLBACK
}
