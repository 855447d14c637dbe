/*
 * Moves saved world mesh tiles into the current session's coordinate frame. Each vertex goes
 * through a column-major 4x4 transform and is re-binned into voxels and tiles. Each payload keeps
 * a map from old to new voxel keys, and its triangles are re-indexed through that map. The helper
 * matrices use the same layout, with translation at indices 12 to 14.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.floor

internal fun identityMatrix4x4(): FloatArray = floatArrayOf(
    1f, 0f, 0f, 0f,
    0f, 1f, 0f, 0f,
    0f, 0f, 1f, 0f,
    0f, 0f, 0f, 1f,
)

/**
 * The translation occupies the last column, read at [12], [13] and [14]. For example, (1, 0, 0)
 * maps point (2, 3, 4) to (3, 3, 4).
 */
internal fun translationMatrix4x4(tx: Float, ty: Float, tz: Float): FloatArray = floatArrayOf(
    1f, 0f, 0f, 0f,
    0f, 1f, 0f, 0f,
    0f, 0f, 1f, 0f,
    tx, ty, tz, 1f,
)

internal fun transformSavedPointToCurrent(
    matrixColumnMajor4x4: FloatArray,
    x: Float,
    y: Float,
    z: Float,
): FloatArray {
    require(matrixColumnMajor4x4.size == 16) { "Aligned transform must be a 4x4 column-major matrix" }
    // The bottom row is never read, so the point is treated as w = 1 with no perspective divide.
    val newX = matrixColumnMajor4x4[0] * x + matrixColumnMajor4x4[4] * y + matrixColumnMajor4x4[8] * z + matrixColumnMajor4x4[12]
    val newY = matrixColumnMajor4x4[1] * x + matrixColumnMajor4x4[5] * y + matrixColumnMajor4x4[9] * z + matrixColumnMajor4x4[13]
    val newZ = matrixColumnMajor4x4[2] * x + matrixColumnMajor4x4[6] * y + matrixColumnMajor4x4[10] * z + matrixColumnMajor4x4[14]
    // A failed require throws IllegalArgumentException, which aborts the whole batch in
    // transformTilePayloadsToCurrent.
    require(newX.isFinite() && newY.isFinite() && newZ.isFinite()) { "Aligned transform produced non-finite coordinates" }
    return floatArrayOf(newX, newY, newZ)
}

internal fun transformTilePayloadsToCurrent(
    payloads: Collection<WorldMeshTilePayload>,
    matrixColumnMajor4x4: FloatArray,
    voxelSizeMeters: Float,
): List<WorldMeshTilePayload> {
    require(voxelSizeMeters.isFinite() && voxelSizeMeters > 0f)
    val invVoxelSize = 1f / voxelSizeMeters
    val verticesByTile = mutableMapOf<WorldMeshTileCoord, MutableList<WorldMeshTileVertex>>()
    val trianglesByTile = mutableMapOf<WorldMeshTileCoord, MutableList<WorldMeshTileTriangle>>()
    payloads.forEach { payload ->
        // Saved voxel key -> voxel key after the transform, so triangles can be re-indexed.
        val remappedVoxel = HashMap<Triple<Int, Int, Int>, Triple<Int, Int, Int>>()
        payload.vertices.forEach { vertex ->
            val (x, y, z) = transformSavedPointToCurrent(matrixColumnMajor4x4, vertex.x, vertex.y, vertex.z)
            // floor rounds negatives downward: with 0.05 m voxels, x = -0.01 gives -0.2 and voxel
            // -1, not 0.
            val voxel = Triple(
                floor(x * invVoxelSize).toInt(),
                floor(y * invVoxelSize).toInt(),
                floor(z * invVoxelSize).toInt(),
            )
            // When two saved vertices share a key, the later one wins here, but both are still
            // appended as vertices.
            remappedVoxel[Triple(vertex.voxelX, vertex.voxelY, vertex.voxelZ)] = voxel
            // Vertices are binned by transformed position, while triangles are binned by the voxel
            // corner of vertex a.
            val tile = WorldMeshTileStore.tileCoord(x, y, z, WorldMeshTileStore.DEFAULT_TILE_SIZE_METERS)
            verticesByTile.getOrPut(tile) { mutableListOf() } += WorldMeshTileVertex(
                voxelX = voxel.first,
                voxelY = voxel.second,
                voxelZ = voxel.third,
                x = x,
                y = y,
                z = z,
                observations = vertex.observations,
                lastSeenFrame = vertex.lastSeenFrame,
            )
        }
        payload.triangles.forEach { triangle ->
            val a = remappedVoxel[Triple(triangle.aX, triangle.aY, triangle.aZ)] ?: return@forEach
            val b = remappedVoxel[Triple(triangle.bX, triangle.bY, triangle.bZ)] ?: return@forEach
            val c = remappedVoxel[Triple(triangle.cX, triangle.cY, triangle.cZ)] ?: return@forEach
            // Corner a decides the tile, so a triangle can be filed apart from the vertices of b
            // and c.
            val tile = WorldMeshTileStore.tileCoord(
                a.first * voxelSizeMeters,
                a.second * voxelSizeMeters,
                a.third * voxelSizeMeters,
                WorldMeshTileStore.DEFAULT_TILE_SIZE_METERS,
            )
            trianglesByTile.getOrPut(tile) { mutableListOf() } += WorldMeshTileTriangle(
                aX = a.first,
                aY = a.second,
                aZ = a.third,
                bX = b.first,
                bY = b.second,
                bZ = b.third,
                cX = c.first,
                cY = c.second,
                cZ = c.third,
                lastSeenFrame = triangle.lastSeenFrame,
            )
        }
    }
    // Each tile key found in either map yields one payload, and a side with no entry for that tile
    // comes out as an empty list.
    return (verticesByTile.keys + trianglesByTile.keys).toSet().map { tile ->
        WorldMeshTilePayload(
            coord = tile,
            voxelSizeMeters = voxelSizeMeters,
            vertices = verticesByTile[tile].orEmpty(),
            triangles = trianglesByTile[tile].orEmpty(),
        )
    }.filter { it.vertices.isNotEmpty() || it.triangles.isNotEmpty() }
}
