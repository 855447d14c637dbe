/*
 * Tests conservatively whether one cube-shaped tile of the world mesh grid might show on screen.
 * The tile's eight corners come from its grid coordinate times the tile size. Each corner passes
 * through localToWorld, then the view matrix, then the projection matrix, and the results build a
 * bounding rectangle in normalized device coordinates. The tile is culled only when no corner is
 * in front of the camera or that rectangle lies fully outside a slightly widened NDC square. Any
 * input it cannot judge returns true, and the object keeps no state.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.abs

internal object LiveMeshTileVisibility {

    /**
     * Widens the accepted NDC range from ±1 to ±1.15, so tiles just past the screen edge are kept.
     */
    const val NDC_MARGIN = 0.15f

    /**
     * 타일이 현재 카메라 view–projection 안에 있을 가능성이 있는지.
     * 타일 모서리는 [localToWorld]로 월드 좌표로 변환하며, 판단할 수 없으면 true 를 돌려준다.
     */
    fun isTilePossiblyVisible(
        coord: WorldMeshTileCoord,
        tileSizeMeters: Float,
        viewMatrix: FloatArray,
        projectionMatrix: FloatArray,
        localToWorld: FloatArray = IDENTITY_LOCAL_TO_WORLD,
    ): Boolean {
        // All three matrices are read as 16-element column-major arrays, so a shorter array cannot
        // be judged and counts as visible.
        if (viewMatrix.size < 16 || projectionMatrix.size < 16 || localToWorld.size < 16) return true
        // Sizes below 0.5 are raised to 0.5. For example, size 0.2 with coord (2,-1,0) gives min
        // (1,-0.5,0) and max (1.5,0,0.5).
        val tile = tileSizeMeters.coerceAtLeast(0.5f)
        val minX = coord.x * tile
        val minY = coord.y * tile
        val minZ = coord.z * tile
        val maxX = minX + tile
        val maxY = minY + tile
        val maxZ = minZ + tile
        val corners = floatArrayOf(
            minX, minY, minZ,
            maxX, minY, minZ,
            minX, maxY, minZ,
            maxX, maxY, minZ,
            minX, minY, maxZ,
            maxX, minY, maxZ,
            minX, maxY, maxZ,
            maxX, maxY, maxZ,
        )
        var minNdcX = Float.POSITIVE_INFINITY
        var maxNdcX = Float.NEGATIVE_INFINITY
        var minNdcY = Float.POSITIVE_INFINITY
        var maxNdcY = Float.NEGATIVE_INFINITY
        var anyInFront = false
        // These scratch arrays are reused for all eight corners, so the loop allocates nothing per
        // corner.
        val worldXyz = FloatArray(3)
        val viewPoint = FloatArray(4)
        val clip = FloatArray(4)
        for (c in 0 until 8) {
            val x = corners[c * 3]
            val y = corners[c * 3 + 1]
            val z = corners[c * 3 + 2]
            AnchorLocalMath.localToWorld(localToWorld, x, y, z, worldXyz)
            val wx = worldXyz[0]
            val wy = worldXyz[1]
            val wz = worldXyz[2]
            // A non-finite world corner cannot be projected meaningfully, so the tile is kept.
            if (!wx.isFinite() || !wy.isFinite() || !wz.isFinite()) return true
            // The w value of 1 makes the matrix's translation column apply to the point.
            transformPoint(viewMatrix, wx, y = wy, z = wz, w = 1f, out = viewPoint)
            // 카메라는 view 공간 -z 방향을 본다 → z 가 0.05 이하이면 앞쪽으로 본다.
            if (viewPoint[2] <= 0.05f) anyInFront = true
            transformPoint(projectionMatrix, viewPoint[0], viewPoint[1], viewPoint[2], viewPoint[3], clip)
            val w = clip[3]
            // A corner with near-zero clip w is skipped and does not widen the NDC bounds.
            if (abs(w) < 1e-6f) continue
            val ndcX = clip[0] / w
            val ndcY = clip[1] / w
            if (ndcX < minNdcX) minNdcX = ndcX
            if (ndcX > maxNdcX) maxNdcX = ndcX
            if (ndcY < minNdcY) minNdcY = ndcY
            if (ndcY > maxNdcY) maxNdcY = ndcY
        }
        // If no corner passed the front test, the tile is culled whatever its NDC bounds are.
        if (!anyInFront) return false
        // The bounds stay infinite only when every corner was skipped for near-zero w, and then
        // the tile is kept.
        if (!minNdcX.isFinite() || !maxNdcX.isFinite() || !minNdcY.isFinite() || !maxNdcY.isFinite()) return true
        val limit = 1f + NDC_MARGIN
        // This checks whether the rectangle overlaps the ±1.15 square. For example, corners
        // spanning ndcX 1.1..1.4 pass because 1.1 <= 1.15, while 1.2..1.4 fails.
        return maxNdcX >= -limit && minNdcX <= limit && maxNdcY >= -limit && minNdcY <= limit
    }

    /**
     * This is a column-major multiply with translation in elements 12..14. For example, identity
     * with matrix[12]=2 maps (1,0,0,1) to (3,0,0,1).
     */
    private fun transformPoint(
        matrix: FloatArray,
        x: Float,
        y: Float,
        z: Float,
        w: Float,
        out: FloatArray,
    ) {
        out[0] = matrix[0] * x + matrix[4] * y + matrix[8] * z + matrix[12] * w
        out[1] = matrix[1] * x + matrix[5] * y + matrix[9] * z + matrix[13] * w
        out[2] = matrix[2] * x + matrix[6] * y + matrix[10] * z + matrix[14] * w
        out[3] = matrix[3] * x + matrix[7] * y + matrix[11] * z + matrix[15] * w
    }

    private val IDENTITY_LOCAL_TO_WORLD: FloatArray =
        FloatArray(16).also { matrix ->
            matrix[0] = 1f
            matrix[5] = 1f
            matrix[10] = 1f
            matrix[15] = 1f
        }
}
