/*
 * Pairs a voxel key with a center point and an edge length, and derives the voxel's cube corners
 * from the key and edge length alone; the edge length must be positive.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal data class OpenedWorldRegion(
    val key: WorldVoxelKey,
    val center: WorldPoint3,
    val voxelSizeMeters: Float = 0.05f,
) {
    init {
        require(voxelSizeMeters > 0f)
    }

    /**
     * Corners come from key times edge length, so center is not used; key (2, -1, 0) at 0.05 m
     * gives min (0.1, -0.05, 0) and max (0.15, 0, 0.05), listed with x varying fastest, then y,
     * then z.
     */
    fun corners(): List<WorldPoint3> {
        val minX = key.x * voxelSizeMeters
        val minY = key.y * voxelSizeMeters
        val minZ = key.z * voxelSizeMeters
        val maxX = minX + voxelSizeMeters
        val maxY = minY + voxelSizeMeters
        val maxZ = minZ + voxelSizeMeters
        return listOf(
            WorldPoint3(minX, minY, minZ),
            WorldPoint3(maxX, minY, minZ),
            WorldPoint3(minX, maxY, minZ),
            WorldPoint3(maxX, maxY, minZ),
            WorldPoint3(minX, minY, maxZ),
            WorldPoint3(maxX, minY, maxZ),
            WorldPoint3(minX, maxY, maxZ),
            WorldPoint3(maxX, maxY, maxZ),
        )
    }
}
