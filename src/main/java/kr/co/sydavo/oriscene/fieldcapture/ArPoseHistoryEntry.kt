/*
 * One pose sample. Construction rejects non-positive timestamps and matrices without exactly 16
 * values, and copyPoseMatrix returns a copy of the stored array.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class ArPoseHistoryEntry(
    val timestampNs: Long,
    val poseMatrix: FloatArray,
    val intrinsics: DepthCameraIntrinsics,
    val cpuImageMapping: DepthCpuImageMapping? = null
) {
    init {
        require(timestampNs > 0L)
        require(poseMatrix.size == 16)
    }

    fun copyPoseMatrix(): FloatArray = poseMatrix.copyOf()
}
