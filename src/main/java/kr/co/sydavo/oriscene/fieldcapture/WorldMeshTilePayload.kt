/*
 * One tile's vertices, triangles and voxel size, with counts taken from list sizes.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class WorldMeshTilePayload(
    val coord: WorldMeshTileCoord,
    val voxelSizeMeters: Float,
    val vertices: List<WorldMeshTileVertex>,
    val triangles: List<WorldMeshTileTriangle>
) {
    val vertexCount: Int get() = vertices.size
    val triangleCount: Int get() = triangles.size
}
