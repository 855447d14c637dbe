/*
 * Turns up to 48 points into a LiveDepthMeshFrame holding flat xyz positions and triangle indices.
 * It tests every triple i<j<k by brute force and keeps a triangle when all three edges are within
 * maxEdgeMeters and its area is at least MIN_AREA_SQUARE_METERS. With fewer than 12 points, or
 * when no triangle passes, it returns the positions with no indices.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.sqrt

internal object PointCloudTriangulator {
    private const val POSITION_COMPONENTS = 3
    const val MAX_EDGE_METERS = 0.18f
    const val MIN_POINTS_FOR_NET = 12
    const val MIN_AREA_SQUARE_METERS = 0.000_05f

    fun build(
        points: List<GeometryPoint>,
        maxEdgeMeters: Float = MAX_EDGE_METERS,
    ): LiveDepthMeshFrame? {
        // Fewer than three points give null, not an empty frame.
        if (points.size < 3) return null
        // The cap keeps the cubic loop bounded, since 48 points make 17,296 triples, and keeps
        // every index within Short range.
        val limitedPoints = points.take(48)
        val positions = FloatArray(limitedPoints.size * POSITION_COMPONENTS)
        limitedPoints.forEachIndexed { index, point ->
            val offset = index * POSITION_COMPONENTS
            positions[offset] = point.x
            positions[offset + 1] = point.y
            positions[offset + 2] = point.z
        }
        // From 3 to 11 points, the frame carries positions but no triangles.
        if (limitedPoints.size < MIN_POINTS_FOR_NET) {
            return emptyFrame(positions)
        }

        // Keep every triangle whose edges are all short enough and whose area is not degenerate.
        val indices = mutableListOf<Short>()
        // Squared lengths avoid a sqrt per edge; the default of 0.18 m compares against 0.0324.
        val maxEdgeSquared = maxEdgeMeters * maxEdgeMeters
        for (i in 0 until limitedPoints.size - 2) {
            for (j in i + 1 until limitedPoints.size - 1) {
                // The i–j edge is checked before the inner loop, so a long first edge skips every
                // k.
                if (distanceSquared(positions, i, j) > maxEdgeSquared) continue
                for (k in j + 1 until limitedPoints.size) {
                    if (distanceSquared(positions, i, k) > maxEdgeSquared) continue
                    if (distanceSquared(positions, j, k) > maxEdgeSquared) continue
                    // This drops near-collinear triples; a right triangle with 1 cm legs has an
                    // area of exactly 0.00005 m² and is kept, because only smaller areas are
                    // rejected.
                    if (triangleArea(positions, i, j, k) < MIN_AREA_SQUARE_METERS) continue
                    // Vertex order follows the index order i<j<k, not any surface orientation.
                    indices.add(i.toShort())
                    indices.add(j.toShort())
                    indices.add(k.toShort())
                }
            }
        }
        if (indices.isEmpty()) {
            return emptyFrame(positions)
        }

        // The triangle count is the index count divided by three.
        return LiveDepthMeshFrame(
            positions,
            indices.toShortArray(),
            FloatArray(0),
            indices.size / 3,
            0,
        )
    }

    private fun emptyFrame(positions: FloatArray): LiveDepthMeshFrame =
        LiveDepthMeshFrame(positions, ShortArray(0), FloatArray(0), 0, 0)

    /**
     * Point n occupies positions[3n] to positions[3n+2].
     */
    private fun distanceSquared(positions: FloatArray, a: Int, b: Int): Float {
        val ao = a * POSITION_COMPONENTS
        val bo = b * POSITION_COMPONENTS
        val dx = positions[ao] - positions[bo]
        val dy = positions[ao + 1] - positions[bo + 1]
        val dz = positions[ao + 2] - positions[bo + 2]
        return dx * dx + dy * dy + dz * dz
    }

    /**
     * The area is half the magnitude of the cross product AB × AC.
     */
    private fun triangleArea(positions: FloatArray, a: Int, b: Int, c: Int): Float {
        val ao = a * POSITION_COMPONENTS
        val bo = b * POSITION_COMPONENTS
        val co = c * POSITION_COMPONENTS
        val abX = positions[bo] - positions[ao]
        val abY = positions[bo + 1] - positions[ao + 1]
        val abZ = positions[bo + 2] - positions[ao + 2]
        val acX = positions[co] - positions[ao]
        val acY = positions[co + 1] - positions[ao + 1]
        val acZ = positions[co + 2] - positions[ao + 2]
        val crossX = abY * acZ - abZ * acY
        val crossY = abZ * acX - abX * acZ
        val crossZ = abX * acY - abY * acX
        return 0.5f * sqrt(crossX * crossX + crossY * crossY + crossZ * crossZ)
    }
}
