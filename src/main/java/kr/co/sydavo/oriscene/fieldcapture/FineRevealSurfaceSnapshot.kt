/*
 * Holds one frame's world-space surface points as flat x,y,z float triples, with depth and
 * fine-cell counts, and filters the current points down to those whose parent voxel is marked
 * ready. currentWorldPositions defaults to the same array as worldPositions, so both point counts
 * agree unless a separate array is passed.
 */
package kr.co.sydavo.oriscene.fieldcapture

/** Recent world-space surface points for fine reveal. */
data class FineRevealSurfaceSnapshot(
    val sourceFrameId: Long,
    val worldFrameEpoch: Int,
    val worldPositions: FloatArray,
    val currentWorldPositions: FloatArray = worldPositions,
    val acceptedDepthSampleCount: Int,
    val uniqueFineCellCount: Int,
    val reobservedFineCellCount: Int,
    val rememberedFineCellCount: Int,
) {
    init {
        // Both arrays must hold whole triples, so the point counts below divide exactly.
        require(worldPositions.size % 3 == 0)
        require(currentWorldPositions.size % 3 == 0)
    }

    val pointCount: Int get() = worldPositions.size / 3
    val currentPointCount: Int get() = currentWorldPositions.size / 3

    fun pointsInsideReadyParents(
        readyParentKeys: Set<WorldVoxelKey>,
        parentVoxelSizeMeters: Float = 0.05f,
    ): FloatArray {
        if (readyParentKeys.isEmpty() || currentWorldPositions.isEmpty()) return FloatArray(0)
        // Sized for the case where every point is kept, then trimmed to the written length on
        // return.
        val output = FloatArray(currentWorldPositions.size)
        var write = 0
        var read = 0
        while (read < currentWorldPositions.size) {
            val point = WorldPoint3(currentWorldPositions[read], currentWorldPositions[read + 1], currentWorldPositions[read + 2])
            val key = worldVoxelKey(point, parentVoxelSizeMeters)
            // Kept points stay in input order. For example, with three points and only the second
            // inside a ready voxel, the result holds three floats.
            if (key in readyParentKeys) {
                output[write++] = point.x
                output[write++] = point.y
                output[write++] = point.z
            }
            read += 3
        }
        return output.copyOf(write)
    }

    companion object {
        fun empty(sourceFrameId: Long = 0L, worldFrameEpoch: Int = 0): FineRevealSurfaceSnapshot =
            FineRevealSurfaceSnapshot(
                sourceFrameId = sourceFrameId,
                worldFrameEpoch = worldFrameEpoch,
                worldPositions = FloatArray(0),
                currentWorldPositions = FloatArray(0),
                acceptedDepthSampleCount = 0,
                uniqueFineCellCount = 0,
                reobservedFineCellCount = 0,
                rememberedFineCellCount = 0,
            )
    }
}
