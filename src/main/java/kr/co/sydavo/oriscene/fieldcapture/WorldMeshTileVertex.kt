/*
 * Holds one mesh vertex, keyed by integer voxel coordinates, with a float position and tracking
 * values.
 */
package kr.co.sydavo.oriscene.fieldcapture

/**
 * Callers must give observations and lastSeenFrame; otherwise the vertex gets a zero normal with
 * hasNormal false, confidence 1, variance 0 and PROVISIONAL stability.
 */
data class WorldMeshTileVertex(
    val voxelX: Int,
    val voxelY: Int,
    val voxelZ: Int,
    val x: Float,
    val y: Float,
    val z: Float,
    val observations: Int,
    val lastSeenFrame: Long,
    val normalX: Float = 0f,
    val normalY: Float = 0f,
    val normalZ: Float = 0f,
    val hasNormal: Boolean = false,
    val confidence: Float = 1f,
    val positionVariance: Float = 0f,
    val stability: MeshStabilityState = MeshStabilityState.PROVISIONAL,
)
