/*
 * Turns line-list vertex data (7 floats per vertex, two vertices per segment) into ribbons of two
 * triangles per edge that face the camera. Positions stay in world space, so the caller's own
 * view-projection draws them. dedupeSharedEdges first collapses segments that repeat across
 * neighbouring triangles into DedupedEdge values. expandEdgeRangeWithScratch then reads camera
 * axes from the view matrix and passes each edge to appendDedupedEdgeQuad, which writes 42 floats
 * through writeWorldVertex. Widths given in pixels become metres at each edge's midpoint depth,
 * within a clamp range, and expandWithScratch lets a caller dedupe once and expand in batches into
 * a reused buffer.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * 라이브 triangle LINES 메시를 **월드 공간** 줄 단면 쿼드로 확장한다.
 * 투영/뷰포트는 호출자가 공급한다.
 */
object LiveMeshThickLines {
    const val POSITION_COMPONENTS = 3
    const val COLOR_COMPONENTS = 4
    /**
     * Every vertex, in the input and in the output, is x, y, z then r, g, b, a, so strides are 7
     * floats per vertex and 14 per line segment.
     */
    const val VERTEX_COMPONENTS = POSITION_COMPONENTS + COLOR_COMPONENTS
    /**
     * Two triangles of three vertices each; shared corners are repeated rather than indexed.
     */
    const val QUAD_VERTEX_COUNT = 6

    /**
     * One undirected edge: endpoint a, then endpoint b, each with position and RGBA colour. The
     * first segment seen keeps its direction and colours, and a later copy running b to a is
     * dropped, not merged.
     */
    data class DedupedEdge(
        val ax: Float,
        val ay: Float,
        val az: Float,
        val ar: Float,
        val ag: Float,
        val ab: Float,
        val aa: Float,
        val bx: Float,
        val by: Float,
        val bz: Float,
        val br: Float,
        val bg: Float,
        val bb: Float,
        val ba: Float,
    )

    /**
     * 6 vertices × 7 floats = 42 floats per edge; all buffer sizes and batch offsets are multiples
     * of this.
     */
    fun floatsPerExpandedEdge(): Int = QUAD_VERTEX_COUNT * VERTEX_COMPONENTS

    /**
     * [lineVertices]: 7D 정점(x,y,z,r,g,b,a) 선분 쌍([lineWidthPx]는 px — NDC 환산).
     * 공유 삼각형 엣지 중복을 제거한 뒤 쿼드를 생성한다.
     */
    fun expandLinesToWorldSpaceQuads(
        lineVertices: FloatArray,
        viewMatrix: FloatArray,
        projectionMatrix: FloatArray,
        viewportWidthPx: Int,
        viewportHeightPx: Int,
        lineWidthPx: Float,
        @Suppress("UNUSED_PARAMETER") edgeStride: Int = 1,
        @Suppress("UNUSED_PARAMETER") maxEdges: Int = LIVE_MESH_MAX_EXPANDED_EDGES,
    ): FloatArray {
        // Dedupes on every call; repeated expansion of one mesh can pass precomputedEdges to
        // expandWithScratch instead.
        val edges = dedupeSharedEdges(lineVertices)
        if (edges.isEmpty()) return FloatArray(0)
        val out = FloatArray(edges.size * floatsPerExpandedEdge())
        val (_, n) = expandEdgeRangeWithScratch(
            edges = edges,
            edgeStart = 0,
            edgeCount = edges.size,
            viewMatrix = viewMatrix,
            projectionMatrix = projectionMatrix,
            viewportWidthPx = viewportWidthPx,
            viewportHeightPx = viewportHeightPx,
            lineWidthPx = lineWidthPx,
            scratch = out,
        )
        // Trims only when edges were skipped: 10 edges with one of zero length give n = 378 of 420
        // floats, so a 378-float copy is returned.
        return if (n == out.size) out else out.copyOf(n)
    }

    /** [mvp] 를 뷰 행렬로, 단위 행렬을 투영으로 써서 확장한다. */
    fun expandLinesToClipSpaceQuads(
        lineVertices: FloatArray,
        mvp: FloatArray,
        viewportWidthPx: Int,
        viewportHeightPx: Int,
        lineWidthPx: Float,
        edgeStride: Int = 1,
        maxEdges: Int = LIVE_MESH_MAX_EXPANDED_EDGES,
    ): FloatArray {
        val view = mvp.copyOf()
        // Identity projection: element 5 is 1, so the pixel-to-world width uses no focal factor,
        // and the forward and up axes are read from rows of mvp itself.
        val proj = floatArrayOf(
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f,
        )
        return expandLinesToWorldSpaceQuads(
            lineVertices = lineVertices,
            viewMatrix = view,
            projectionMatrix = proj,
            viewportWidthPx = viewportWidthPx,
            viewportHeightPx = viewportHeightPx,
            lineWidthPx = lineWidthPx,
            edgeStride = edgeStride,
            maxEdges = maxEdges,
        )
    }

    /**
     * 배치마다 전체 메쉬를 재-dedupe 하지 않도록 [precomputedEdges] 를 재사용한다.
     * [scratch] 는 호출자가 소유·재사용하는 결과 버퍼다(모자라면 새 버퍼를 반환한다).
     */
    fun expandWithScratch(
        lineVertices: FloatArray,
        viewMatrix: FloatArray,
        projectionMatrix: FloatArray,
        viewportWidthPx: Int,
        viewportHeightPx: Int,
        lineWidthPx: Float,
        @Suppress("UNUSED_PARAMETER") edgeStride: Int,
        maxEdges: Int,
        scratch: FloatArray,
        @Suppress("UNUSED_PARAMETER") cameraWorld: FloatArray? = null,
        @Suppress("UNUSED_PARAMETER") useDistanceLod: Boolean = false,
        edgeStart: Int = 0,
        precomputedEdges: List<DedupedEdge>? = null,
    ): Triple<FloatArray, Int, Int> {
        // With precomputedEdges given, lineVertices is not read, so the list must match the mesh
        // being drawn.
        val edges = precomputedEdges ?: dedupeSharedEdges(lineVertices)
        // The third value equals edges.size whenever nothing is expanded, which a batch loop can
        // treat as finished.
        if (edges.isEmpty() || maxEdges <= 0 || edgeStart >= edges.size) {
            return Triple(scratch, 0, edges.size)
        }
        // Example: 250 edges, maxEdges 100 and edgeStart 200 give a batch of 50 and a next start
        // of 250.
        val batchEdgeCount = minOf(maxEdges, edges.size - edgeStart)
        // buffer is scratch when it holds batchEdgeCount × 42 floats, otherwise a new array, so
        // callers should keep the returned buffer for the next batch.
        val (buffer, n) = expandEdgeRangeWithScratch(
            edges = edges,
            edgeStart = edgeStart,
            edgeCount = batchEdgeCount,
            viewMatrix = viewMatrix,
            projectionMatrix = projectionMatrix,
            viewportWidthPx = viewportWidthPx,
            viewportHeightPx = viewportHeightPx,
            lineWidthPx = lineWidthPx,
            scratch = scratch,
        )
        return Triple(buffer, n, edgeStart + batchEdgeCount)
    }

    /**
     * 삼각형 둘레로 방출된 LINES 에서는 인접 삼각형이 공유하는 엣지가 방향만 달리해 중복된다.
     * 좌표를 mm 단위로 양자화한 무방향 XOR 키로 중복을 제거한다.
     */
    fun dedupeSharedEdges(lineVertices: FloatArray): List<DedupedEdge> {
        val floatsPerLineEdge = VERTEX_COMPONENTS * 2
        val floatsPerTrianglePerimeter = floatsPerLineEdge * 3
        // Only input made of whole triangle perimeters (42 floats each) is deduped; any other
        // length falls through to a plain segment copy.
        if (
            lineVertices.size >= floatsPerTrianglePerimeter &&
            lineVertices.size % floatsPerTrianglePerimeter == 0
        ) {
            val triangleCount = lineVertices.size / floatsPerTrianglePerimeter
            val seen = HashSet<Long>(triangleCount * 2)
            val out = ArrayList<DedupedEdge>(triangleCount * 2)
            val stride = 1
            for (triangle in 0 until triangleCount) {
                // Triangles rejected by the LOD check contribute no edges.
                if (!TriangleCoherentLod.shouldRetainTriangle(triangle, stride)) continue
                val firstEdge = triangle * 3
                for (local in 0 until 3) {
                    val base = (firstEdge + local) * floatsPerLineEdge
                    val edge = edgeFromLineVertices(lineVertices, base) ?: continue
                    val key = undirectedEdgeKey(edge)
                    // HashSet.add returns false for a key already present, so only the first
                    // segment with a key is kept; because the key is a hash, distinct edges with
                    // equal keys are also treated as one.
                    if (seen.add(key)) out.add(edge)
                }
            }
            return out
        }
        // Fallback: every full segment is kept with no deduplication, and floats after the last
        // full segment are ignored.
        if (lineVertices.size < floatsPerLineEdge) return emptyList()
        val edgeCount = lineVertices.size / floatsPerLineEdge
        val out = ArrayList<DedupedEdge>(edgeCount)
        for (e in 0 until edgeCount) {
            out.add(edgeFromLineVertices(lineVertices, e * floatsPerLineEdge) ?: continue)
        }
        return out
    }

    private fun edgeFromLineVertices(lineVertices: FloatArray, base: Int): DedupedEdge? {
        // Null when fewer than 14 floats remain from base.
        if (base + VERTEX_COMPONENTS * 2 > lineVertices.size) return null
        return DedupedEdge(
            ax = lineVertices[base],
            ay = lineVertices[base + 1],
            az = lineVertices[base + 2],
            ar = lineVertices[base + 3],
            ag = lineVertices[base + 4],
            ab = lineVertices[base + 5],
            aa = lineVertices[base + 6],
            bx = lineVertices[base + VERTEX_COMPONENTS],
            by = lineVertices[base + VERTEX_COMPONENTS + 1],
            bz = lineVertices[base + VERTEX_COMPONENTS + 2],
            br = lineVertices[base + VERTEX_COMPONENTS + 3],
            bg = lineVertices[base + VERTEX_COMPONENTS + 4],
            bb = lineVertices[base + VERTEX_COMPONENTS + 5],
            ba = lineVertices[base + VERTEX_COMPONENTS + 6],
        )
    }

    /**
     * Orders the two point keys so a→b and b→a give the same Long. Each key fits in 32 unsigned
     * bits, so the smaller shifted left 32 xor the larger packs both without overlap: keys 5 and 3
     * give (3 shl 32) xor 5 either way.
     */
    private fun undirectedEdgeKey(edge: DedupedEdge): Long {
        val ka = quantizeKey(edge.ax, edge.ay, edge.az)
        val kb = quantizeKey(edge.bx, edge.by, edge.bz)
        return if (ka <= kb) (ka shl 32) xor (kb and 0xFFFFFFFFL) else (kb shl 32) xor (ka and 0xFFFFFFFFL)
    }

    /**
     * Scales by 1000 and truncates toward zero, so metre coordinates fall into 1 mm cells: 0.0019
     * and 0.0011 both give 1, -0.0019 gives -1. Very close points on either side of a cell
     * boundary get different keys.
     */
    private fun quantizeKey(x: Float, y: Float, z: Float): Long {
        val qx = (x * 1000f).toInt()
        val qy = (y * 1000f).toInt()
        val qz = (z * 1000f).toInt()
        var h = qx.toLong()
        // Infix xor binds looser than *, so each axis is multiplied first and the three products
        // are then xored; the result keeps its low 32 bits.
        h = h * 73856093L xor qy.toLong() * 19349663L xor qz.toLong() * 83492791L
        return h and 0xFFFFFFFFL
    }

    /**
     * Upper bound for sizing scratch, at the cost of a full dedupe; degenerate edges write
     * nothing, so fewer floats may be written.
     */
    fun floatsNeededForExpansion(
        lineVertices: FloatArray,
        @Suppress("UNUSED_PARAMETER") edgeStride: Int,
        @Suppress("UNUSED_PARAMETER") maxEdges: Int = LIVE_MESH_MAX_EXPANDED_EDGES,
    ): Int {
        val edges = dedupeSharedEdges(lineVertices)
        return if (edges.isEmpty()) 0 else edges.size * floatsPerExpandedEdge()
    }

    /**
     * Counts whole triangles only: 10 edges give 3 triangles, so edges past the last full triangle
     * are never counted and the result is a multiple of 3.
     */
    fun retainedEdgeCount(totalEdges: Int, @Suppress("UNUSED_PARAMETER") edgeStride: Int = 1): Int {
        if (totalEdges <= 0) return 0
        val triCount = totalEdges / 3
        val stride = 1
        return TriangleCoherentLod.retainedTriangleCount(triCount, stride) * 3
    }

    /**
     * Copies whole 42-float perimeters of triangles the LOD check keeps, without deduplication;
     * input shorter than one perimeter gives an empty array.
     */
    fun subsampleLineVertices(
        lineVertices: FloatArray,
        @Suppress("UNUSED_PARAMETER") edgeStride: Int = 1,
        @Suppress("UNUSED_PARAMETER") maxEdges: Int = LIVE_MESH_MAX_EXPANDED_EDGES,
    ): FloatArray {
        val floatsPerLineEdge = VERTEX_COMPONENTS * 2
        val floatsPerTrianglePerimeter = floatsPerLineEdge * 3
        if (lineVertices.size < floatsPerTrianglePerimeter) return FloatArray(0)
        val triangleCount = lineVertices.size / floatsPerTrianglePerimeter
        val stride = 1
        val out = ArrayList<Float>(triangleCount * floatsPerTrianglePerimeter)
        for (t in 0 until triangleCount) {
            if (!TriangleCoherentLod.shouldRetainTriangle(t, stride)) continue
            val base = t * floatsPerTrianglePerimeter
            for (i in 0 until floatsPerTrianglePerimeter) {
                out.add(lineVertices[base + i])
            }
        }
        return out.toFloatArray()
    }

    private fun expandEdgeRangeWithScratch(
        edges: List<DedupedEdge>,
        edgeStart: Int,
        edgeCount: Int,
        viewMatrix: FloatArray,
        projectionMatrix: FloatArray,
        viewportWidthPx: Int,
        viewportHeightPx: Int,
        lineWidthPx: Float,
        scratch: FloatArray,
    ): Pair<FloatArray, Int> {
        if (edgeCount <= 0 || edgeStart >= edges.size) return scratch to 0
        val edgeEnd = minOf(edges.size, edgeStart + edgeCount)
        val expectedFloats = (edgeEnd - edgeStart) * floatsPerExpandedEdge()
        if (expectedFloats <= 0) return scratch to 0
        // Reuses scratch when large enough; floats past the written count keep their old contents.
        val out = if (scratch.size >= expectedFloats) scratch else FloatArray(expectedFloats)

        // At least 1 px, so the 2 / viewportH factor never divides by zero.
        val viewportH = viewportHeightPx.coerceAtLeast(1).toFloat()
        // Half width in pixels, floored at 0.25 px.
        val halfWidthPx = lineWidthPx.coerceAtLeast(0.5f) * 0.5f
        // Element 5 of a column-major projection is its Y scale. Its absolute value, floored at
        // 1e-5, later divides the width, and a matrix shorter than 6 floats counts as scale 1.
        val projY = abs(if (5 < projectionMatrix.size) projectionMatrix[5] else 1f).coerceAtLeast(1e-5f)

        // In a column-major view matrix, elements 2, 6, 10 are the camera Z axis in world space;
        // negated, it is the viewing direction.
        val forwardX = -viewMatrix[2]
        val forwardY = -viewMatrix[6]
        val forwardZ = -viewMatrix[10]
        // Elements 1, 5, 9 are the camera Y axis, used only when an edge runs along the viewing
        // direction.
        val upX = viewMatrix[1]
        val upY = viewMatrix[5]
        val upZ = viewMatrix[9]

        var write = 0
        // write advances 42 per drawn edge and stays put for skipped ones, so it ends as the exact
        // float count.
        for (ei in edgeStart until edgeEnd) {
            write = appendDedupedEdgeQuad(
                edge = edges[ei],
                viewMatrix = viewMatrix,
                camForwardX = forwardX,
                camForwardY = forwardY,
                camForwardZ = forwardZ,
                camUpX = upX,
                camUpY = upY,
                camUpZ = upZ,
                halfWidthPx = halfWidthPx,
                viewportH = viewportH,
                projY = projY,
                output = out,
                write = write,
            )
        }
        return out to write
    }

    private fun appendDedupedEdgeQuad(
        edge: DedupedEdge,
        viewMatrix: FloatArray,
        camForwardX: Float,
        camForwardY: Float,
        camForwardZ: Float,
        camUpX: Float,
        camUpY: Float,
        camUpZ: Float,
        halfWidthPx: Float,
        viewportH: Float,
        projY: Float,
        output: FloatArray,
        write: Int,
    ): Int {
        var dx = edge.bx - edge.ax
        var dy = edge.by - edge.ay
        var dz = edge.bz - edge.az
        val len = sqrt(dx * dx + dy * dy + dz * dz)
        // A near-zero-length edge has no usable direction and adds nothing.
        if (len < 1e-6f) return write
        dx /= len
        dy /= len
        dz /= len

        // right = direction × forward, perpendicular to the edge and the view direction, so the
        // ribbon widens across the screen rather than along the line of sight.
        var rx = dy * camForwardZ - dz * camForwardY
        var ry = dz * camForwardX - dx * camForwardZ
        var rz = dx * camForwardY - dy * camForwardX
        var rlen = sqrt(rx * rx + ry * ry + rz * rz)
        // An edge nearly parallel to the view direction makes that product vanish, and the up axis
        // then gives another perpendicular; if both fail the edge is skipped.
        if (rlen < 1e-5f) {
            rx = dy * camUpZ - dz * camUpY
            ry = dz * camUpX - dx * camUpZ
            rz = dx * camUpY - dy * camUpX
            rlen = sqrt(rx * rx + ry * ry + rz * rz)
        }
        if (rlen < 1e-5f) return write
        rx /= rlen
        ry /= rlen
        rz /= rlen

        val cx = (edge.ax + edge.bx) * 0.5f
        val cy = (edge.ay + edge.by) * 0.5f
        val cz = (edge.az + edge.bz) * 0.5f
        // Midpoint depth as a positive distance, floored at 0.05 m so edges on or behind the
        // camera plane still get a finite width.
        val eyeZ = abs(viewMatrixEyeZ(viewMatrix, cx, cy, cz)).coerceAtLeast(0.05f)
        // Pixels to NDC (2 / viewportH each), then to world size at that depth: 1 px half width,
        // 1000 px viewport, depth 2 m and projY 1.732 give 1 × 0.002 × 2 / 1.732 ≈ 0.0023 m.
        val worldHalfWidth = halfWidthPx * (2f / viewportH) * eyeZ / projY
        // At the 0.05 m depth floor the same example gives about 0.00006 m, which is raised to
        // 0.0004.
        val halfW = worldHalfWidth.coerceIn(MIN_HALF_WIDTH_M, MAX_HALF_WIDTH_M)

        // The first three floats returned are added to every corner, so the whole quad shifts by
        // one offset and keeps its shape.
        val bias = WireframeDepthBias.towardCameraOffset(viewMatrix, LIVE_MESH_WIREFRAME_DEPTH_BIAS_M)
        val biasX = bias[0]
        val biasY = bias[1]
        val biasZ = bias[2]

        val aLeftX = edge.ax - rx * halfW + biasX
        val aLeftY = edge.ay - ry * halfW + biasY
        val aLeftZ = edge.az - rz * halfW + biasZ
        val aRightX = edge.ax + rx * halfW + biasX
        val aRightY = edge.ay + ry * halfW + biasY
        val aRightZ = edge.az + rz * halfW + biasZ
        val bLeftX = edge.bx - rx * halfW + biasX
        val bLeftY = edge.by - ry * halfW + biasY
        val bLeftZ = edge.bz - rz * halfW + biasZ
        val bRightX = edge.bx + rx * halfW + biasX
        val bRightY = edge.by + ry * halfW + biasY
        val bRightZ = edge.bz + rz * halfW + biasZ

        // Two triangles, (aL, bR, aR) and (aL, bL, bR), counter-clockwise as the camera sees them,
        // so back-face culling keeps them. Together they have 6 vertices of 7 floats, which
        // makes 42 floats, the same as floatsPerExpandedEdge(). Colours follow their endpoint.
        var w = write
        w = writeWorldVertex(output, w, aLeftX, aLeftY, aLeftZ, edge.ar, edge.ag, edge.ab, edge.aa)
        w = writeWorldVertex(output, w, bRightX, bRightY, bRightZ, edge.br, edge.bg, edge.bb, edge.ba)
        w = writeWorldVertex(output, w, aRightX, aRightY, aRightZ, edge.ar, edge.ag, edge.ab, edge.aa)
        w = writeWorldVertex(output, w, aLeftX, aLeftY, aLeftZ, edge.ar, edge.ag, edge.ab, edge.aa)
        w = writeWorldVertex(output, w, bLeftX, bLeftY, bLeftZ, edge.br, edge.bg, edge.bb, edge.ba)
        w = writeWorldVertex(output, w, bRightX, bRightY, bRightZ, edge.br, edge.bg, edge.bb, edge.ba)
        return w
    }

    /**
     * Writes one 7-float vertex with no bounds check and returns the next offset; callers size the
     * array so 42 floats per edge fit.
     */
    private fun writeWorldVertex(
        output: FloatArray,
        offset: Int,
        x: Float,
        y: Float,
        z: Float,
        r: Float,
        g: Float,
        b: Float,
        a: Float,
    ): Int {
        output[offset] = x
        output[offset + 1] = y
        output[offset + 2] = z
        output[offset + 3] = r
        output[offset + 4] = g
        output[offset + 5] = b
        output[offset + 6] = a
        return offset + VERTEX_COMPONENTS
    }

    /** 점의 뷰 공간 Z 좌표. OpenGL view 행렬에서 카메라 앞쪽은 로컬 -Z 이다. */
    private fun viewMatrixEyeZ(view: FloatArray, x: Float, y: Float, z: Float): Float =
        view[2] * x + view[6] * y + view[10] * z + view[14]

    /** 월드 단위(m) 줄 반폭 클램프 범위. */
    const val MIN_HALF_WIDTH_M = 0.0004f

    /**
     * With the minimum, the full line width in world units stays between 0.8 mm and 8 cm whatever
     * the pixel width or depth.
     */
    const val MAX_HALF_WIDTH_M = 0.04f
}
