/*
 * Holds the latest interleaved point vertices, set through update or cleared, and draws them as
 * round, alpha-blended GL points projected by the caller's view and projection matrices. Draw
 * works on whatever array was last supplied, calls GLES20 directly, and so must run on the thread
 * that owns the current GL context. It switches depth testing and blending on only for its own
 * draw call and switches them off again before returning.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.opengl.GLES20
import android.opengl.Matrix

internal class ArCorePointCloudOverlayGlRenderer {
    private val program = ScreenGridOverlay.compileProgram(POINT_VERTEX_SHADER, POINT_FRAGMENT_SHADER)
    private var vertices = FloatArray(0)

    fun update(next: FloatArray) { vertices = next }
    fun clear() { vertices = FloatArray(0) }

    fun draw(view: FloatArray, projection: FloatArray): Boolean {
        // Returns false with no GL calls when there is nothing to draw, letting the caller tell an
        // empty frame apart.
        if (vertices.isEmpty()) return false
        val mvp = FloatArray(16)
        // No model matrix is applied, so vertex positions are taken to be in the same space the
        // view matrix expects.
        Matrix.multiplyMM(mvp, 0, projection, 0, view, 0)

        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMvp"), 1, false, mvp, 0)

        // A new buffer is built from the array on every draw call.
        val buffer = floatBufferOf(*vertices)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val color = GLES20.glGetAttribLocation(program, "aColor")
        val stride = ARCORE_POINT_CLOUD_OVERLAY_COMPONENTS * Float.SIZE_BYTES
        buffer.position(0)
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, stride, buffer)
        // Shifting the buffer position three floats makes the color attribute start right after x,
        // y, z, sharing the 28-byte stride with position.
        buffer.position(3)
        GLES20.glEnableVertexAttribArray(color)
        GLES20.glVertexAttribPointer(color, 4, GLES20.GL_FLOAT, false, stride, buffer)
        // Point count is the array length divided by seven, e.g. 70 floats draw 10 points.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, vertices.size / ARCORE_POINT_CLOUD_OVERLAY_COMPONENTS)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(color)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDisable(GLES20.GL_BLEND)
        return true
    }

    companion object {
        /**
         * Each point is rasterized as a 7-pixel square; the fragment shader discards pixels more
         * than 0.5 from the centre, leaving round dots.
         */
        private const val POINT_VERTEX_SHADER = "uniform mat4 uMvp; attribute vec3 aPosition; attribute vec4 aColor; varying vec4 vColor; void main(){ gl_Position=uMvp*vec4(aPosition,1.0); gl_PointSize=7.0; vColor=aColor; }"
        private const val POINT_FRAGMENT_SHADER = "precision mediump float; varying vec4 vColor; void main(){ vec2 p=gl_PointCoord-vec2(0.5); if(dot(p,p)>0.25) discard; gl_FragColor=vColor; }"
    }
}
