package kr.co.sydavo.oriscene.fieldcapture

/**
 * One depth frame copied out of ARCore by [DepthFrameSnapshotFactory]: depth in millimetres and
 * confidence (0..255), both packed row-major width x height, with the pose, intrinsics and CPU image
 * mapping that the pose resolution chose for it.
 */
data class DepthFrameSnapshot(
    val depthTimestampNs: Long,
    val width: Int,
    val height: Int,
    val depthMm: IntArray,
    val rowStride: Int,
    val pixelStride: Int,
    val confidence: IntArray?,
    val confidenceAvailable: Boolean,
    val confidenceProvenance: DepthConfidenceProvenance,
    val acquisitionMode: DepthAcquisitionMode,
    val intrinsics: DepthCameraIntrinsics,
    val poseMatrix: FloatArray,
    val validSamples: Int,
    val cpuImageMapping: DepthCpuImageMapping?,
    val depthChainTimestampNs: Long,
    val frameTimestampNs: Long,
    val poseTimestampNs: Long,
    val depthToPoseTimestampDeltaNs: Long,
    val poseMatchPolicy: DepthPoseMatchPolicy,
    val canonicalFusionEligible: Boolean,
) {
    /** Depth on a rows x columns grid, each cell sampled at its centre, as LiveDepthMeshBuilder places its vertices. */
    fun subsampledDepthMillimeters(rows: Int, columns: Int): IntArray = subsample(depthMm, rows, columns)

    fun subsampledConfidence(rows: Int, columns: Int): IntArray? = confidence?.let { subsample(it, rows, columns) }

    private fun subsample(values: IntArray, rows: Int, columns: Int): IntArray =
        IntArray(rows * columns) { index ->
            val y = (((index / columns) + 0.5f) * height / rows).toInt().coerceIn(0, height - 1)
            val x = (((index % columns) + 0.5f) * width / columns).toInt().coerceIn(0, width - 1)
            values[y * width + x]
        }
}
