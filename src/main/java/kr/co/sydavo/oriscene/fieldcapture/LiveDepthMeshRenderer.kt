package kr.co.sydavo.oriscene.fieldcapture

const val LIVE_MESH_LINE_PRIMITIVE_NAME = "GL_TRIANGLES"

const val LIVE_MESH_FACE_FILL_ENABLED = false

/**
 * 100 ms.
 */
const val LIVE_MESH_THICK_CACHE_REBUILD_INTERVAL_NS = 100_000_000L

private const val TAG_MESH = "ORISCENE_MESH"

private const val MESH_HIDE_LOG_INTERVAL_MS = 2_000L

/**
 * Rejected edges count only when renderRejectedEdges is set. Accepted triangles also need wire
 * vertices to count.
 */
internal fun hasRenderableLiveMesh(
    acceptedTriangleCount: Int,
    wireframeLineVertexCount: Int,
    rejectedLineVertexCount: Int = 0,
    renderRejectedEdges: Boolean = false
): Boolean =
    (acceptedTriangleCount > 0 && wireframeLineVertexCount > 0) ||
        (renderRejectedEdges && rejectedLineVertexCount > 0)
