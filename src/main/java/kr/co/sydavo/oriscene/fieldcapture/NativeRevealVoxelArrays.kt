/*
 * Groups the voxel arrays passed to native processing, with voxelCount taken from the length of
 * observationCounts.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class NativeRevealVoxelArrays(
    val keys: IntArray,
    val means: FloatArray,
    val observationCounts: IntArray,
    val viewDirectionBins: IntArray,
    val metrics: DoubleArray
) {
    val voxelCount: Int
        get() = observationCounts.size
}
