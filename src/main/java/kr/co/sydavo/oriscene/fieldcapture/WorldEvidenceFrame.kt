/*
 * Holds one source frame's mesh geometry with its grid size, optional per-vertex layers, the
 * camera's world position, and flags for tracking and pose validity.
 */
package kr.co.sydavo.oriscene.fieldcapture

/**
 * vertexConfidence must always be passed, though it may be null, while stableDepthMask and seed
 * default to null.
 */
data class WorldEvidenceFrame(
    val sourceFrameId: Long,
    val positions: FloatArray,
    val triangleIndices: ShortArray,
    val gridRows: Int,
    val gridColumns: Int,
    val vertexConfidence: IntArray?,
    val stableDepthMask: BooleanArray? = null,
    val cameraWorldPosition: WorldPoint3,
    val trackingValid: Boolean,
    val poseValid: Boolean,
    val seed: SurfaceSeed? = null
)
