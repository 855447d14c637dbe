/*
 * Carries one frame's tracking state, optional depth snapshot and point cloud to geometry
 * analysis. The camera coordinates default to NaN, so cameraWorldPosition() yields a NaN point
 * unless a position was supplied.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class GeometryAnalysisJob(
    val frameTimestampNs: Long,
    val tracking: Boolean,
    val poseValid: Boolean,
    val depth: DepthFrameSnapshot?,
    val pointCloudPoints: List<GeometryPoint>,
    val submittedElapsedRealtimeNs: Long,
    val worldFrameEpoch: Int = 0,
    val fusionAllowed: Boolean = false,
    val cameraWorldX: Float = Float.NaN,
    val cameraWorldY: Float = Float.NaN,
    val cameraWorldZ: Float = Float.NaN,
) {
    fun cameraWorldPosition(): WorldPoint3 {
        return WorldPoint3(cameraWorldX, cameraWorldY, cameraWorldZ)
    }
}
