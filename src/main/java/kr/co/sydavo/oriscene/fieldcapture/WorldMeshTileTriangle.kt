/*
 * Holds one mesh triangle as three corners a, b and c, each with integer x, y and z, plus the
 * frame it was last seen in and its tracking data.
 */
package kr.co.sydavo.oriscene.fieldcapture

/**
 * Unless given, a triangle starts with one observation, a zero normal, PROVISIONAL stability and
 * default quality evidence.
 */
data class WorldMeshTileTriangle(
    val aX: Int,
    val aY: Int,
    val aZ: Int,
    val bX: Int,
    val bY: Int,
    val bZ: Int,
    val cX: Int,
    val cY: Int,
    val cZ: Int,
    val lastSeenFrame: Long,
    val observations: Int = 1,
    val normalX: Float = 0f,
    val normalY: Float = 0f,
    val normalZ: Float = 0f,
    val stability: MeshStabilityState = MeshStabilityState.PROVISIONAL,
    val qualityEvidence: TriangleQualityEvidence = TriangleQualityEvidence(),
)
