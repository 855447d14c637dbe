/*
 * Pinhole intrinsics for a depth image: focal lengths, principal point, and image size in pixels.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class DepthCameraIntrinsics(
    val focalLengthX: Float,
    val focalLengthY: Float,
    val principalPointX: Float,
    val principalPointY: Float,
    val imageWidth: Int,
    val imageHeight: Int,
)
