/*
 * Holds one tile's line, triangle and index arrays with an anchor transform, identity by default.
 */
package kr.co.sydavo.oriscene.fieldcapture

/** Per-tile geometry for GPU upload. */
data class LiveDepthMeshTileGpuSnapshot(
    val coord: WorldMeshTileCoord,
    val wireframeLineVertices: FloatArray,
    val triangleVertices: FloatArray = FloatArray(0),
    val triangleIndices: ShortArray = ShortArray(0),
    val anchorLocalToWorld: FloatArray = identityMatrix4x4(),
) {
    /**
     * Counts four bytes per float and two per short; for example, 6, 9 and 3 elements give 24 + 36
     * + 6 = 66 bytes.
     */
    fun uploadByteCount(): Int =
        wireframeLineVertices.size * 4 +
            triangleVertices.size * 4 +
            triangleIndices.size * 2
}
