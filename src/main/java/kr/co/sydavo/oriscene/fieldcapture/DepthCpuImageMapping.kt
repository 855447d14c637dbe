package kr.co.sydavo.oriscene.fieldcapture

/**
 * Depth 격자(width×height)의 각 픽셀 중심에 대응하는 이미지 픽셀 좌표를 담고,
 * 그 값을 **Depth 격자 사이에서 바이리니어(연속값)** 로 보간한다.
 */
data class DepthCpuImageMapping(
    val depthWidth: Int,
    val depthHeight: Int,
    /** 길이 [depthWidth]*[depthHeight]*2, 픽셀 (x 이미지, y 이미지) 순. */
    val imagePixelXy: FloatArray,
) {
    init {
        require(depthWidth > 0 && depthHeight > 0)
        require(imagePixelXy.size == depthWidth * depthHeight * 2)
    }

    /**
     * Depth 격자 좌표 (dx, dy)에서 이미지 픽셀 좌표. 픽셀 i의 중심은 i+0.5 이며, 격자 밖 좌표는 가장자리로 고정된다.
     *
     * 할당 없이 [out]의 [outOffset], [outOffset]+1 에 기록한다.
     */
    fun imagePixelAtDepthPixel(depthX: Float, depthY: Float, out: FloatArray, outOffset: Int) {
        // out needs two slots starting at outOffset.
        require(outOffset >= 0 && outOffset + 1 < out.size)
        // Subtracting 0.5 turns pixel-center coordinates into cell indices. Clamping makes
        // positions outside the grid return edge values, so depthX=0.2 returns cell 0 exactly.
        val fx = (depthX - 0.5f).coerceIn(0f, (depthWidth - 1).toFloat())
        val fy = (depthY - 0.5f).coerceIn(0f, (depthHeight - 1).toFloat())

        val x0 = kotlin.math.floor(fx.toDouble()).toInt().coerceIn(0, depthWidth - 1)
        val y0 = kotlin.math.floor(fy.toDouble()).toInt().coerceIn(0, depthHeight - 1)
        // On the last column or row x1==x0 (or y1==y0), so the blend collapses to the edge value.
        val x1 = (x0 + 1).coerceAtMost(depthWidth - 1)
        val y1 = (y0 + 1).coerceAtMost(depthHeight - 1)
        val tx = (fx - x0).coerceIn(0f, 1f)
        val ty = (fy - y0).coerceIn(0f, 1f)

        // Cells are row-major, interleaved as x then y.
        fun at(col: Int, row: Int, c: Int): Float =
            imagePixelXy[(row * depthWidth + col) * 2 + c]

        val x00 = at(x0, y0, 0)
        val x10 = at(x1, y0, 0)
        val x01 = at(x0, y1, 0)
        val x11 = at(x1, y1, 0)
        val y00 = at(x0, y0, 1)
        val y10 = at(x1, y0, 1)
        val y01 = at(x0, y1, 1)
        val y11 = at(x1, y1, 1)

        fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

        val ix0 = lerp(x00, x10, tx)
        val iy0 = lerp(y00, y10, tx)
        val ix1 = lerp(x01, x11, tx)
        val iy1 = lerp(y01, y11, tx)
        out[outOffset] = lerp(ix0, ix1, ty)
        out[outOffset + 1] = lerp(iy0, iy1, ty)
    }

    /** 새 배열에 이미지 픽셀 좌표 (x, y)를 담아 반환한다. */
    fun imagePixelAtDepthPixel(depthX: Float, depthY: Float): FloatArray {
        val out = FloatArray(2)
        imagePixelAtDepthPixel(depthX, depthY, out, 0)
        return out
    }
}
