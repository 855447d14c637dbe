@file:JvmName("NativeRevealBridgeKt")

package kr.co.sydavo.oriscene.fieldcapture

/**
 * Flattens the voxels into parallel arrays. Voxel i owns keys and means 3i to 3i+2 and metrics 5i
 * to 5i+4, so voxel 2 uses metrics 10 to 14. An empty snapshot yields empty arrays.
 */
fun packNativeRevealVoxels(snapshot: WorldEvidenceSnapshot): NativeRevealVoxelArrays {
    val count = snapshot.voxels.size
    val keys = IntArray(count * 3)
    val means = FloatArray(count * 3)
    val observations = IntArray(count)
    val viewBins = IntArray(count)
    val metrics = DoubleArray(count * 5)
    for (i in snapshot.voxels.indices) {
        val voxel = snapshot.voxels[i]
        keys[i * 3] = voxel.key.x
        keys[i * 3 + 1] = voxel.key.y
        keys[i * 3 + 2] = voxel.key.z
        means[i * 3] = voxel.meanPosition.x
        means[i * 3 + 1] = voxel.meanPosition.y
        means[i * 3 + 2] = voxel.meanPosition.z
        observations[i] = voxel.observationCount
        viewBins[i] = voxel.viewDirectionBinCount
        val m = i * 5
        metrics[m] = voxel.maximumViewAngleDegrees
        metrics[m + 1] = voxel.maximumCameraBaselineMeters
        metrics[m + 2] = voxel.positionResidualRmsMeters
        metrics[m + 3] = voxel.positionVarianceSquareMeters
        metrics[m + 4] = voxel.normalConsistency
    }
    return NativeRevealVoxelArrays(keys, means, observations, viewBins, metrics)
}

/**
 * The code is the rotation in degrees divided by 90.
 */
internal fun CoverageDisplayRotation.nativeCode(): Int = when (this) {
    CoverageDisplayRotation.ROTATION_0 -> 0
    CoverageDisplayRotation.ROTATION_90 -> 1
    CoverageDisplayRotation.ROTATION_180 -> 2
    CoverageDisplayRotation.ROTATION_270 -> 3
}
