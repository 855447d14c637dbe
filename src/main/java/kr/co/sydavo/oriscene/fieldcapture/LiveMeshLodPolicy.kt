/*
 * Computes camera-relative distances and change tests for live mesh rendering. It recovers the
 * camera position and forward direction from a 16-float view matrix, then measures the distance to
 * tile centers and to line-edge midpoints. It also decides whether an edge is kept by index
 * stride. The movement and orientation checks compare a new camera pose with a stored previous
 * one, and treat a missing or non-finite previous value as a change.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.hypot
import kotlin.math.max

object LiveMeshLodPolicy {
    const val NEAR_DISTANCE_M: Float = 3f
    const val MID_DISTANCE_M: Float = 8f
    const val MAX_EDGE_STRIDE: Int = 1

    fun viewLodEdgeStride(baseStride: Int, distanceMeters: Float): Int {
        return 1
    }

    fun tileCenterDistanceMeters(
        coord: WorldMeshTileCoord,
        tileSizeMeters: Float,
        cameraX: Float,
        cameraY: Float,
        cameraZ: Float,
    ): Float {
        // Tile size is floored at 0.5 m, and a tile's center is (index + 0.5) × size, so x index 2
        // with 4 m tiles centers at 10 m.
        val size = max(0.5f, tileSizeMeters)
        val cx = (coord.x + 0.5f) * size
        val cy = (coord.y + 0.5f) * size
        val cz = (coord.z + 0.5f) * size
        return hypot(
            hypot((cx - cameraX).toDouble(), (cy - cameraY).toDouble()),
            (cz - cameraZ).toDouble(),
        ).toFloat()
    }

    /** [lineVertices] holds 7 floats per vertex with the position first; edge i spans vertices 2i and 2i+1. */
    fun segmentDistanceMeters(
        lineVertices: FloatArray,
        edgeIndex: Int,
        cameraX: Float,
        cameraY: Float,
        cameraZ: Float,
    ): Float {
        val floatsPerVertex = 7
        val vertexBase = edgeIndex * 2 * floatsPerVertex
        // Edge 1 starts at float 14 and reads up to float 23, so an array shorter than 24 floats
        // yields infinity instead of being read.
        if (vertexBase + floatsPerVertex + 2 >= lineVertices.size) {
            return Float.POSITIVE_INFINITY
        }
        val mx = (lineVertices[vertexBase] + lineVertices[vertexBase + floatsPerVertex]) * 0.5f
        val my = (lineVertices[vertexBase + 1] + lineVertices[vertexBase + floatsPerVertex + 1]) * 0.5f
        val mz = (lineVertices[vertexBase + 2] + lineVertices[vertexBase + floatsPerVertex + 2]) * 0.5f
        return hypot(hypot((mx - cameraX).toDouble(), (my - cameraY).toDouble()), (mz - cameraZ).toDouble()).toFloat()
    }

    fun shouldRetainEdge(edgeIndex: Int, distanceMeters: Float, baseStride: Int): Boolean {
        if (edgeIndex < 0) return false
        val stride = viewLodEdgeStride(baseStride, distanceMeters)
        return edgeIndex % stride == 0
    }

    fun cameraWorldFromViewMatrix(view: FloatArray): FloatArray {
        require(view.size >= 16)
        val tx = view[12]
        val ty = view[13]
        val tz = view[14]
        // This assumes a column-major rigid view matrix, so the position is −Rᵀt, with each axis
        // being the dot of a rotation column with the translation in floats 12–14.
        val ox = -(view[0] * tx + view[1] * ty + view[2] * tz)
        val oy = -(view[4] * tx + view[5] * ty + view[6] * tz)
        val oz = -(view[8] * tx + view[9] * ty + view[10] * tz)
        return floatArrayOf(ox, oy, oz)
    }

    fun cameraMovedEnough(
        previousX: Float,
        previousY: Float,
        previousZ: Float,
        cameraX: Float,
        cameraY: Float,
        cameraZ: Float,
        thresholdMeters: Float = 0.04f,
    ): Boolean {
        // A non-finite previous position, such as NaN, always counts as moved.
        if (!previousX.isFinite() || !previousY.isFinite() || !previousZ.isFinite()) return true
        val dx = cameraX - previousX
        val dy = cameraY - previousY
        val dz = cameraZ - previousZ
        // Comparing squared distances avoids a square root; with the 0.04 m default, a 0.03 m move
        // gives 0.0009 < 0.0016, so the result is false.
        return dx * dx + dy * dy + dz * dz >= thresholdMeters * thresholdMeters
    }

    fun cameraForwardFromViewMatrix(view: FloatArray): FloatArray {
        require(view.size >= 16)
        // These are the negated third-row entries of the rotation, which give the world direction
        // of view-space −Z.
        return floatArrayOf(-view[2], -view[6], -view[10])
    }

    fun cameraOrientationChangedEnough(
        previousForward: FloatArray?,
        forwardX: Float,
        forwardY: Float,
        forwardZ: Float,
        threshold: Float = 0.002f,
    ): Boolean {
        if (previousForward == null || previousForward.size < 3) return true
        if (!previousForward[0].isFinite() || !previousForward[1].isFinite() || !previousForward[2].isFinite()) return true
        if (!forwardX.isFinite() || !forwardY.isFinite() || !forwardZ.isFinite()) return true
        val px = previousForward[0]
        val py = previousForward[1]
        val pz = previousForward[2]
        val pLen = hypot(hypot(px.toDouble(), py.toDouble()), pz.toDouble()).toFloat()
        val nLen = hypot(hypot(forwardX.toDouble(), forwardY.toDouble()), forwardZ.toDouble()).toFloat()
        if (pLen < 1e-6f || nLen < 1e-6f) return true
        val dot = (px * forwardX + py * forwardY + pz * forwardZ) / (pLen * nLen)
        // diff is 1 − cos of the angle between the two directions, clamped against rounding; the
        // 0.002 default is about 3.6 degrees.
        val diff = 1f - dot.coerceIn(-1f, 1f)
        return diff >= threshold
    }
}
