/*
 * Works on 4x4 rigid transforms stored as 16 floats in column-major order, with translation at
 * indices 12 to 14. worldToLocal inverts an anchor's local-to-world matrix into a caller-supplied
 * scratch array and then maps a world point through it, while localToWorld maps a point directly.
 * tileOriginLocal snaps local coordinates to a tile grid.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.abs

object AnchorLocalMath {
    fun identity(): FloatArray = identityMatrix4x4()

    fun copy(matrix: FloatArray): FloatArray {
        require(matrix.size == 16)
        return matrix.copyOf()
    }

    /**
     * Transposes the 3x3 rotation and sets translation to minus the transposed rotation times the
     * old translation. This is the inverse only when the matrix has no scale, shear or projection.
     * out must be a different array from matrix, since early writes overwrite entries that are
     * read later, and out is filled even when false is returned.
     */
    fun invertRigid(matrix: FloatArray, out: FloatArray): Boolean {
        require(matrix.size == 16 && out.size == 16)
        out[0] = matrix[0]
        out[1] = matrix[4]
        out[2] = matrix[8]
        out[3] = 0.0f
        out[4] = matrix[1]
        out[5] = matrix[5]
        out[6] = matrix[9]
        out[7] = 0.0f
        out[8] = matrix[2]
        out[9] = matrix[6]
        out[10] = matrix[10]
        out[11] = 0.0f
        val tx = matrix[12]
        val ty = matrix[13]
        val tz = matrix[14]
        out[12] = -(out[0] * tx + out[4] * ty + out[8] * tz)
        out[13] = -(out[1] * tx + out[5] * ty + out[9] * tz)
        out[14] = -(out[2] * tx + out[6] * ty + out[10] * tz)
        out[15] = 1.0f
        val detHint = out[0] * (out[5] * out[10] - out[6] * out[9]) -
            out[4] * (out[1] * out[10] - out[2] * out[9]) +
            out[8] * (out[1] * out[6] - out[2] * out[5])
        // Returns false when the rotation's determinant is non-finite or within 1e-8 of zero.
        return abs(detHint).isFinite() && abs(detHint) > 1e-8f
    }

    fun transformPoint(
        matrix: FloatArray,
        x: Float,
        y: Float,
        z: Float,
        out: FloatArray,
        outOffset: Int = 0,
    ) {
        require(matrix.size == 16)
        // Ignores the bottom row, so w is taken as 1; out needs room for three floats starting at
        // outOffset.
        out[outOffset] = matrix[0] * x + matrix[4] * y + matrix[8] * z + matrix[12]
        out[outOffset + 1] = matrix[1] * x + matrix[5] * y + matrix[9] * z + matrix[13]
        out[outOffset + 2] = matrix[2] * x + matrix[6] * y + matrix[10] * z + matrix[14]
    }

    fun worldToLocal(
        localToWorld: FloatArray,
        worldX: Float,
        worldY: Float,
        worldZ: Float,
        scratchInverse: FloatArray,
        out: FloatArray,
        outOffset: Int = 0,
    ): Boolean {
        if (!invertRigid(localToWorld, scratchInverse)) return false
        transformPoint(scratchInverse, worldX, worldY, worldZ, out, outOffset)
        return out[outOffset].isFinite() && out[outOffset + 1].isFinite() && out[outOffset + 2].isFinite()
    }

    fun localToWorld(
        localToWorld: FloatArray,
        localX: Float,
        localY: Float,
        localZ: Float,
        out: FloatArray,
        outOffset: Int = 0,
    ) {
        transformPoint(localToWorld, localX, localY, localZ, out, outOffset)
    }

    fun translationAnchor(worldX: Float, worldY: Float, worldZ: Float): FloatArray {
        return translationMatrix4x4(worldX, worldY, worldZ)
    }

    fun tileOriginLocal(
        localX: Float,
        localY: Float,
        localZ: Float,
        tileSizeMeters: Float,
    ): FloatArray {
        // Sizes under 0.5 m become 0.5. With size 0.5, x 1.3 snaps to 1.0 and -0.2 snaps to -0.5.
        val size = tileSizeMeters.coerceAtLeast(0.5f)
        return floatArrayOf(
            kotlin.math.floor(localX / size) * size,
            kotlin.math.floor(localY / size) * size,
            kotlin.math.floor(localZ / size) * size,
        )
    }
}
