/*
 * Carries one frame of live depth mesh output: flat triangle, index and line arrays with their
 * counts and a stable-surface percentage, plus per-tile GPU changes and flags choosing full
 * replacement or incremental upload.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class LiveDepthMeshSnapshot(
    val triangleVertices: FloatArray,
    val triangleIndices: ShortArray,
    val wireframeLineVertices: FloatArray,
    val rejectedLineVertices: FloatArray,
    val vertexCount: Int,
    val triangleCount: Int,
    val stableSurfacePercent: Double,
    val dirtyGpuTiles: List<LiveDepthMeshTileGpuSnapshot> = emptyList(),
    val removedGpuTiles: List<WorldMeshTileCoord> = emptyList(),
    val replaceAllGpuTiles: Boolean = false,
    val preferIncrementalGpu: Boolean = false,
    /** Number of resident tiles. */
    val residentTileCount: Int = 0,
)
