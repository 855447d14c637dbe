package kr.co.sydavo.oriscene.fieldcapture

/**
 * Triangle-coherent LOD 헬퍼.
 *
 * 삼각형 단위로 stride 를 적용해, 라인 정점 배열이 항상 온전한 삼각형 단위로만
 * 남거나 잘리도록 한다.
 */
object TriangleCoherentLod {
    /** 삼각형 하나가 가지는 외곽선 (edge) 수. */
    const val EDGES_PER_TRIANGLE: Int = 3

    /**
     * triangleIndex 가 stride 의 배수일 때만 보존한다. 음수 인덱스는 항상 false.
     * stride = 1 (full detail) 면 음수가 아닌 모든 인덱스가 true.
     */
    fun shouldRetainTriangle(triangleIndex: Int, triangleStride: Int): Boolean {
        if (triangleIndex < 0) return false
        // A stride of zero or less counts as 1, so every non-negative index is kept and no
        // division by zero occurs.
        val normalized = triangleStride.coerceAtLeast(1)
        return triangleIndex % normalized == 0
    }

    /** edge stride 를 삼각형 stride 로 변환 (최소 1). */
    fun triangleStrideForDensity(edgeStride: Int): Int = edgeStride.coerceAtLeast(1)

    /**
     * 전체 삼각형 수에서 stride 적용 시 보존되는 삼각형 수 (올림 나눗셈).
     */
    fun retainedTriangleCount(totalTriangles: Int, triangleStride: Int): Int {
        if (totalTriangles <= 0) return 0
        val normalized = triangleStride.coerceAtLeast(1)
        // Ceiling division: 10 triangles at stride 3 keep indices 0, 3, 6 and 9, which gives 4.
        return (totalTriangles + normalized - 1) / normalized
    }

    /**
     * 삼각형은 edge 3개가 단위이므로, edge budget 도 같은 단위로 깎여야
     * tail 에서 partial triangle 이 잘리지 않는다.
     */
    fun coherentEdgeBudget(maxEdges: Int): Int {
        if (maxEdges <= 0) return 0
        // Rounds down to a multiple of 3. For example, 10 edges give 9, so a maximum of 3
        // triangles.
        return (maxEdges / EDGES_PER_TRIANGLE) * EDGES_PER_TRIANGLE
    }

    fun maxTrianglesForEdgeBudget(maxEdges: Int): Int =
        coherentEdgeBudget(maxEdges) / EDGES_PER_TRIANGLE

    fun truncateLineVerticesToWholeTriangles(
        lineVertices: FloatArray,
        vertexComponents: Int,
        maxTriangles: Int,
    ): FloatArray {
        // At least three components per vertex. With 3 components, one triangle spans 3 edges × 2
        // vertices × 3 = 18 floats.
        val componentCount = vertexComponents.coerceAtLeast(3)
        val floatsPerTriangle = componentCount * 2 * EDGES_PER_TRIANGLE
        if (lineVertices.size < floatsPerTriangle || maxTriangles <= 0) return FloatArray(0)
        val availableTriangles = lineVertices.size / floatsPerTriangle
        val triangleCount = minOf(availableTriangles, maxTriangles.coerceAtLeast(0))
        val retainedFloats = triangleCount * floatsPerTriangle
        // With 40 floats, 18 per triangle and a cap of 5, 2 triangles fit, so 36 floats are
        // copied. The input array is returned uncopied only when it already holds whole triangles
        // within the cap.
        return when {
            retainedFloats <= 0 -> FloatArray(0)
            retainedFloats >= lineVertices.size -> {
                val evenSize = (lineVertices.size / floatsPerTriangle) * floatsPerTriangle
                if (evenSize == lineVertices.size) lineVertices else lineVertices.copyOf(evenSize)
            }
            else -> lineVertices.copyOf(retainedFloats)
        }
    }

    /**
     * Verifies that an edge count is zero or a multiple of [EDGES_PER_TRIANGLE]. A non-multiple
     * count indicates a partial triangle.
     */
    fun isEdgeCountTriangleCoherent(edgeCount: Int): Boolean = edgeCount == 0 || edgeCount % EDGES_PER_TRIANGLE == 0

    fun edgeCountFromLineVertices(lineVertices: FloatArray, vertexComponents: Int): Int {
        val componentCount = vertexComponents.coerceAtLeast(3)
        val floatsPerEdge = componentCount * 2
        // Trailing floats that do not fill a whole edge are ignored; 20 floats with 3 components
        // give 3 edges.
        return if (floatsPerEdge <= 0 || lineVertices.isEmpty()) 0 else lineVertices.size / floatsPerEdge
    }
}
