/*
 * Gives a world-space offset that moves wireframe geometry toward the camera by a bias distance.
 * The direction comes from the look vector read out of the view matrix.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal object WireframeDepthBias {
    // The camera looks along the negated third row of the column-major view matrix.
    fun cameraLookWorld(viewMatrix: FloatArray): FloatArray {
        // Index 10 is read, so the array needs at least 11 entries.
        require(viewMatrix.size >= 11)
        return floatArrayOf(
            -viewMatrix[2],
            -viewMatrix[6],
            -viewMatrix[10],
        )
    }

    fun towardCameraOffset(viewMatrix: FloatArray, biasMeters: Float): FloatArray {
        // A NaN, infinite or zero bias gives a zero offset instead of spreading bad values.
        if (!biasMeters.isFinite() || biasMeters == 0f) {
            return floatArrayOf(0f, 0f, 0f)
        }
        val look = cameraLookWorld(viewMatrix)
        // Negating the look vector points back toward the camera. For example, look (0,0,-1) with
        // bias 0.01 gives (0,0,0.01).
        return floatArrayOf(
            -look[0] * biasMeters,
            -look[1] * biasMeters,
            -look[2] * biasMeters,
        )
    }
}
