/*
 * Draws a faint grid of lines at a fixed pixel spacing on top of whatever was rendered before it.
 * The shader program is compiled when the object is constructed, so a current GL context is needed
 * at that point. setViewport must be called before draw, because draw returns early until rebuild
 * has filled the vertex data. rebuild turns pixel positions into clip-space line endpoints. It
 * keeps them both as a FloatArray, used for the vertex count, and as a direct buffer that draw
 * hands to OpenGL.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.opengl.GLES20
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

internal class ScreenGridOverlay {
  private val program = compileProgram(VERTEX, FRAGMENT)
  private var vertexBuffer: FloatBuffer? = null
  private var vertices = FloatArray(0)
  private var viewportWidth = 1
  private var viewportHeight = 1

  /**
   * Width and height are clamped to at least 1 so the divisions in rebuild stay finite. The grid
   * is rebuilt only when the size changes or when nothing has been built yet.
   */
  fun setViewport(width: Int, height: Int) {
    val nextWidth = width.coerceAtLeast(1)
    val nextHeight = height.coerceAtLeast(1)
    if (
      nextWidth != viewportWidth || nextHeight != viewportHeight || vertices.isEmpty()
    ) {
      viewportWidth = nextWidth
      viewportHeight = nextHeight
      rebuild()
    }
  }

  fun draw() {
    val buffer = vertexBuffer ?: return
    if (vertices.isEmpty()) return
    // At the end, depth writes are restored and blending is turned off again, but depth testing is
    // left disabled.
    GLES20.glDisable(GLES20.GL_DEPTH_TEST)
    GLES20.glDepthMask(false)
    GLES20.glEnable(GLES20.GL_BLEND)
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
    GLES20.glUseProgram(program)
    val position = GLES20.glGetAttribLocation(program, "aPosition")
    buffer.rewind()
    GLES20.glEnableVertexAttribArray(position)
    GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, buffer)
    GLES20.glUniform4f(
      GLES20.glGetUniformLocation(program, "uColor"),
      0.54f,
      0.90f,
      0.82f,
      0.30f,
    )
    GLES20.glLineWidth(1f)
    // Each line uses two vertices of two floats each, so the vertex count is the float count
    // halved.
    GLES20.glDrawArrays(GLES20.GL_LINES, 0, vertices.size / 2)
    GLES20.glDisableVertexAttribArray(position)
    GLES20.glDisable(GLES20.GL_BLEND)
    GLES20.glDepthMask(true)
  }

  private fun rebuild() {
    // Lines start one spacing in from the left and top edges and stop before the far edge. For a
    // width of 1080, x runs 120 to 960, which gives 8 vertical lines; the first sits at NDC x =
    // 120/1080*2-1 ≈ -0.778.
    val spacingPx = 120f
    val values = ArrayList<Float>()
    var x = spacingPx
    while (x < viewportWidth) {
      val ndcX = (x / viewportWidth.toFloat() * 2f) - 1f
      values.add(ndcX)
      values.add(-1f)
      values.add(ndcX)
      values.add(1f)
      x += spacingPx
    }
    var y = spacingPx
    while (y < viewportHeight) {
      // Y is flipped because pixel rows grow downward while NDC y grows upward, so y = 120 lands
      // near the top of the screen.
      val ndcY = 1f - (y / viewportHeight.toFloat() * 2f)
      values.add(-1f)
      values.add(ndcY)
      values.add(1f)
      values.add(ndcY)
      y += spacingPx
    }
    vertices = values.toFloatArray()
    // A direct buffer in native byte order is needed so that glVertexAttribPointer can read the
    // floats from client memory.
    vertexBuffer = ByteBuffer.allocateDirect(vertices.size * Float.SIZE_BYTES)
      .order(ByteOrder.nativeOrder())
      .asFloatBuffer()
      .apply { put(vertices); rewind() }
  }

  companion object {
    private const val VERTEX =
      "attribute vec2 aPosition; void main(){ gl_Position=vec4(aPosition,0.0,1.0); }"
    private const val FRAGMENT =
      "precision mediump float; uniform vec4 uColor; void main(){ gl_FragColor=uColor; }"

    /**
     * Both shaders are deleted after linking because the linked program keeps what it needs. A
     * failed link throws IllegalStateException with the program info log.
     */
    internal fun compileProgram(vertexSource: String, fragmentSource: String): Int {
      val vertex = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource)
      val fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
      val program = GLES20.glCreateProgram()
      GLES20.glAttachShader(program, vertex)
      GLES20.glAttachShader(program, fragment)
      GLES20.glLinkProgram(program)
      val status = IntArray(1)
      GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
      GLES20.glDeleteShader(vertex)
      GLES20.glDeleteShader(fragment)
      check(status[0] != 0) {
        "ScreenGridOverlay program link failed: ${GLES20.glGetProgramInfoLog(program)}"
      }
      return program
    }

    private fun compileShader(type: Int, source: String): Int {
      val shader = GLES20.glCreateShader(type)
      GLES20.glShaderSource(shader, source)
      GLES20.glCompileShader(shader)
      val status = IntArray(1)
      GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
      // A compile failure throws with the shader info log instead of returning an unusable shader
      // id.
      check(status[0] != 0) {
        "ScreenGridOverlay shader compile failed: ${GLES20.glGetShaderInfoLog(shader)}"
      }
      return shader
    }
  }
}
