/*
 * Holds one depth frame in millimeters with its size, target grid, intrinsics, camera pose and
 * optional confidence.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class QuickGeometryInput(
    val depthMillimeters: IntArray,
    val depthWidth: Int,
    val depthHeight: Int,
    val gridRows: Int,
    val gridColumns: Int,
    val intrinsics: DepthCameraIntrinsics,
    val cameraPoseMatrix: FloatArray,
    val confidence: IntArray? = null,
)
