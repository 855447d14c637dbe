/*
 * Draws the ARCore camera image as a full-screen background with OpenGL ES 2.0. The constructor
 * creates an external OES texture and compiles the shader pair, so it must run with a current GL
 * context. draw maps the screen quad to camera texture coordinates through the frame, recomputing
 * them only when display geometry changes, then renders a four-vertex triangle strip. GL errors
 * are logged once after setup and once after the first draw.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.util.Log
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

internal class CameraBackgroundRenderer {
  /**
   * Exposed to callers; init binds it as GL_TEXTURE_EXTERNAL_OES with linear filtering and edge
   * clamping.
   */
  val textureId: Int
  /**
   * Corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right, in normalized
   * device coordinates.
   */
  private val positionBuffer = floatBufferOf(
    -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f,
  )
  /**
   * 32 bytes hold 8 floats, one UV pair per corner, filled by transformCoordinates2d.
   */
  private val outputUv: FloatBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer()
  private val program: Int
  private var uvInitialized = false
  private var firstDrawChecked = false

  init {
    val textures = IntArray(1)
    GLES20.glGenTextures(1, textures, 0)
    textureId = textures[0]
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
    GLES20.glTexParameteri(
      GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
      GLES20.GL_TEXTURE_MIN_FILTER,
      GLES20.GL_LINEAR,
    )
    GLES20.glTexParameteri(
      GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
      GLES20.GL_TEXTURE_MAG_FILTER,
      GLES20.GL_LINEAR,
    )
    GLES20.glTexParameteri(
      GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
      GLES20.GL_TEXTURE_WRAP_S,
      GLES20.GL_CLAMP_TO_EDGE,
    )
    GLES20.glTexParameteri(
      GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
      GLES20.GL_TEXTURE_WRAP_T,
      GLES20.GL_CLAMP_TO_EDGE,
    )
    val setupError = GLES20.glGetError()
    if (setupError == GLES20.GL_NO_ERROR) {
      Log.i("ORISCENE_AR", "ORISCENE_AR action=CAMERA_BACKGROUND_TEXTURE_READY textureId=$textureId")
    } else {
      Log.e("ORISCENE_AR", "ORISCENE_AR action=CAMERA_BACKGROUND_TEXTURE_SETUP_FAILED glError=$setupError")
    }
    program = ScreenGridOverlay.compileProgram(BACKGROUND_VERTEX_SHADER, BACKGROUND_FRAGMENT_SHADER)
  }

  fun draw(frame: Frame) {
    // The UVs depend on display rotation and size, so they are recomputed on a geometry change and
    // on the first draw.
    if (frame.hasDisplayGeometryChanged() || !uvInitialized) {
      positionBuffer.rewind()
      outputUv.rewind()
      frame.transformCoordinates2d(
        Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
        positionBuffer,
        Coordinates2d.TEXTURE_NORMALIZED,
        outputUv,
      )
      // Rewound so the attribute pointer below reads from the first pair.
      outputUv.rewind()
      uvInitialized = true
    }
    // The background is drawn with depth testing and depth writes off so it does not occlude later
    // content. Only the depth mask is restored at the end.
    GLES20.glDisable(GLES20.GL_DEPTH_TEST)
    GLES20.glDepthMask(false)
    GLES20.glUseProgram(program)
    val positionAttribute = GLES20.glGetAttribLocation(program, "aPosition")
    val uvAttribute = GLES20.glGetAttribLocation(program, "aTexCoord")
    positionBuffer.rewind()
    outputUv.rewind()
    GLES20.glEnableVertexAttribArray(positionAttribute)
    GLES20.glVertexAttribPointer(
      positionAttribute,
      2,
      GLES20.GL_FLOAT,
      false,
      0,
      positionBuffer,
    )
    GLES20.glEnableVertexAttribArray(uvAttribute)
    GLES20.glVertexAttribPointer(
      uvAttribute,
      2,
      GLES20.GL_FLOAT,
      false,
      0,
      outputUv,
    )
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
    // The sampler reads texture unit 0, matching the glActiveTexture call above.
    GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0)
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    if (!firstDrawChecked) {
      firstDrawChecked = true
      val drawError = GLES20.glGetError()
      if (drawError == GLES20.GL_NO_ERROR) {
        Log.i("ORISCENE_AR", "ORISCENE_AR action=CAMERA_BACKGROUND_FIRST_DRAW_OK")
      } else {
        Log.e("ORISCENE_AR", "ORISCENE_AR action=CAMERA_BACKGROUND_FIRST_DRAW_FAILED glError=$drawError")
      }
    }
    GLES20.glDisableVertexAttribArray(positionAttribute)
    GLES20.glDisableVertexAttribArray(uvAttribute)
    GLES20.glDepthMask(true)
  }

  companion object {
    private const val BACKGROUND_VERTEX_SHADER =
      "attribute vec4 aPosition; attribute vec2 aTexCoord; varying vec2 vTexCoord;" +
        "void main(){ gl_Position=aPosition; vTexCoord=aTexCoord; }"
    /**
     * The extension directive must come first in the shader and needs its trailing newline.
     */
    private const val BACKGROUND_FRAGMENT_SHADER =
      "#extension GL_OES_EGL_image_external : require\n" +
        "precision mediump float; uniform samplerExternalOES uTexture; varying vec2 vTexCoord; " +
        "void main(){ gl_FragColor=texture2D(uTexture,vTexCoord); }"
  }
}
