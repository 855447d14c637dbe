/*
 * Draws surface cells as round, state-colored points with OpenGL ES 2.0. draw multiplies
 * projection by view, packs each cell into an interleaved seven-float vertex, and passes the array
 * to drawVertices. drawVertices binds position and color over one buffer with a shared stride and
 * issues a single draw. The shader program is built once when the renderer is constructed and
 * reused by every draw.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.opengl.GLES20
import android.opengl.Matrix

internal class SurfacePointRenderer {
    private val program = ScreenGridOverlay.compileProgram(POINT_VERTEX_SHADER, POINT_FRAGMENT_SHADER)

    fun draw(cells: List<WorldSurfaceCell>, view: FloatArray, projection: FloatArray) {
        if (cells.isEmpty()) return
        val mvpMatrix = FloatArray(16)
        // The argument order gives projection × view, so points go through view space first and
        // then clip space.
        Matrix.multiplyMM(mvpMatrix, 0, projection, 0, view, 0)
        // Depth testing and alpha blending are left enabled when draw returns, so later draws
        // inherit them.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvpMatrix, 0)
        // Each vertex is 7 floats: xyz position followed by rgba color.
        val vertices = FloatArray(cells.size * 7)
        cells.forEachIndexed { index, cell -> writeVertex(vertices, index * 7, cell) }
        drawVertices(vertices, GLES20.GL_POINTS)
    }

    private fun drawVertices(vertices: FloatArray, mode: Int) {
        val buffer = floatBufferOf(*vertices)
        val positionHandle = GLES20.glGetAttribLocation(program, "aPosition")
        val colorHandle = GLES20.glGetAttribLocation(program, "aColor")
        buffer.position(0)
        GLES20.glEnableVertexAttribArray(positionHandle)
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 7 * Float.SIZE_BYTES, buffer)
        // Moving the same buffer to float 3 makes color start after xyz, and the 28-byte stride
        // reads each vertex's rgba from its own slot.
        buffer.position(3)
        GLES20.glEnableVertexAttribArray(colorHandle)
        GLES20.glVertexAttribPointer(colorHandle, 4, GLES20.GL_FLOAT, false, 7 * Float.SIZE_BYTES, buffer)
        // The point count comes from the array length: 10 cells give 70 floats, and 70 / 7 draws
        // 10 points.
        GLES20.glDrawArrays(mode, 0, vertices.size / 7)
        GLES20.glDisableVertexAttribArray(positionHandle)
        GLES20.glDisableVertexAttribArray(colorHandle)
    }

    private fun writeVertex(target: FloatArray, offset: Int, cell: WorldSurfaceCell) {
        target[offset] = cell.x
        target[offset + 1] = cell.y
        target[offset + 2] = cell.z
        // Fills the four rgba slots that follow the position.
        colorFor(cell.state).copyInto(target, offset + 3)
    }

    /**
     * The when covers every state, and UNKNOWN gets alpha 0.50 against 0.90 for the others, so
     * unknown cells render fainter.
     */
    private fun colorFor(state: SurfaceCellState): FloatArray = when (state) {
        SurfaceCellState.GOOD -> floatArrayOf(0.18f, 0.90f, 0.62f, 0.90f)
        SurfaceCellState.CURRENT -> floatArrayOf(0.20f, 0.72f, 1.00f, 0.90f)
        SurfaceCellState.WEAK -> floatArrayOf(1.00f, 0.72f, 0.20f, 0.90f)
        SurfaceCellState.UNKNOWN -> floatArrayOf(0.70f, 0.70f, 0.70f, 0.50f)
    }

    private companion object {
        /**
         * Each point is rasterized as a 6-pixel square.
         */
        const val POINT_VERTEX_SHADER = "uniform mat4 uMvp; attribute vec3 aPosition; attribute vec4 aColor; varying vec4 vColor; void main(){ gl_Position=uMvp*vec4(aPosition,1.0); gl_PointSize=6.0; vColor=aColor; }"
        /**
         * Fragments more than 0.5 from the point centre are discarded (0.25 is 0.5 squared), which
         * turns each square into a disc.
         */
        const val POINT_FRAGMENT_SHADER = "precision mediump float; varying vec4 vColor; void main(){ vec2 p=gl_PointCoord-vec2(0.5); if(dot(p,p)>0.25) discard; gl_FragColor=vColor; }"
    }
}
