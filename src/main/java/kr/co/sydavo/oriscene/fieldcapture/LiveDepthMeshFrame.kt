/*
 * Holds one depth-mesh frame: three-float vertex positions, triangle indices read elsewhere as
 * unsigned shorts, rejected line positions, accepted and rejected counts, and optional per-vertex
 * confidence and provisional flags.
 */
package kr.co.sydavo.oriscene.fieldcapture

/**
 * Because this data class has array fields, the generated equals and hashCode compare those arrays
 * by reference, not by content.
 */
data class LiveDepthMeshFrame(
    val positions: FloatArray,
    val triangleIndices: ShortArray,
    val rejectedLinePositions: FloatArray,
    val acceptedTriangleCount: Int,
    val rejectedTriangleCount: Int,
    val rejection: MeshRejectionCounters = MeshRejectionCounters(),
    /** vertex 당 신뢰도. */
    val vertexConfidence: FloatArray? = null,
    /** vertex 당 잠정(provisional) 여부. */
    val vertexProvisional: BooleanArray? = null
)
