/*
 * Draws the camera image through a greyscale mask as one full-screen quad. The constructor creates
 * the mask texture and compiles the shader pair. Each draw maps the quad's corners to camera
 * texture coordinates through the ARCore Frame, uploads the mask bytes to texture unit 1 and binds
 * the camera's external texture to unit 0. The fragment shader then multiplies the camera colour
 * by the mask value. The position, UV and mask buffers are reused from frame to frame, so all
 * calls belong on the one GL thread.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import java.nio.ByteBuffer

/**
 * The lowest layer in completion-reveal mode: the camera image, shown only where the eligible mask
 * is open (255 = core, lower values = feathered edge, 0 = closed and black). Construct and draw on
 * the GL thread.
 */
internal class EligibleMaskOverlay {
    /**
     * The four screen corners in normalized device coordinates, in triangle-strip order.
     */
    private val positions = floatBufferOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    /**
     * transformCoordinates2d refills this each frame with the camera texture coordinate of each
     * corner in positions.
     */
    private val cameraUv = floatBufferOf(*FloatArray(8))
    private val maskTextureId: Int
    private val program: Int
    /**
     * A direct buffer that grows only when a mask has more pixels than it holds. It starts at 1
     * byte, so the first real mask allocates.
     */
    private var maskBuffer: ByteBuffer = ByteBuffer.allocateDirect(1)

    init {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        maskTextureId = textures[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTextureId)
        // Linear filtering blends neighbouring mask values, which keeps the feathered edge smooth
        // when the mask is scaled up to the screen. Clamp-to-edge stops edge samples from wrapping
        // to the opposite side.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        program = ScreenGridOverlay.compileProgram(VERTEX_SHADER, FRAGMENT_SHADER)
    }

    fun draw(mask: EligibleDisplayMaskFrame, frame: Frame, cameraTextureId: Int) {
        // Both buffers are read and written from their current positions. They are rewound before
        // the transform, and again before the attribute pointers, because the transform can leave
        // them advanced.
        positions.rewind()
        cameraUv.rewind()
        frame.transformCoordinates2d(
            Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
            positions,
            Coordinates2d.TEXTURE_NORMALIZED,
            cameraUv,
        )
        // A smaller mask reuses the larger buffer. After a 64x48 mask (3072 bytes), a 32x24 mask
        // fills 768 bytes, and flip sets the limit to 768 so only those bytes are uploaded.
        if (maskBuffer.capacity() < mask.pixels.size) maskBuffer = ByteBuffer.allocateDirect(mask.pixels.size)
        maskBuffer.clear()
        maskBuffer.put(mask.pixels).flip()
        // With depth testing and depth writes off, the layer fills the screen without hiding
        // layers drawn after it. Depth writes are turned back on at the end, but the depth test is
        // left disabled.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthMask(false)
        GLES20.glUseProgram(program)
        // A one-byte luminance row has no padding, so alignment 1 lets widths that are not a
        // multiple of 4, such as 30, upload without skewing rows.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTextureId)
        // The texture is respecified every frame at the mask's current width and height.
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, mask.width, mask.height, 0,
            GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, maskBuffer,
        )
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTextureId)
        // The sampler units must match the active units bound above: camera on 0, mask on 1.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uCamera"), 0)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uMask"), 1)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val uv = GLES20.glGetAttribLocation(program, "aCameraUv")
        positions.rewind()
        cameraUv.rewind()
        GLES20.glEnableVertexAttribArray(position)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, positions)
        GLES20.glEnableVertexAttribArray(uv)
        GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 0, cameraUv)
        // Four strip vertices make two triangles that cover the whole screen.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(uv)
        GLES20.glDepthMask(true)
    }

    private companion object {
        // The mask is laid out from the top row of the screen, so its t runs down the screen.
        const val VERTEX_SHADER =
            "attribute vec4 aPosition; attribute vec2 aCameraUv; varying vec2 vCameraUv; varying vec2 vMaskUv;" +
                "void main(){ gl_Position=aPosition; vCameraUv=aCameraUv;" +
                " vMaskUv=vec2((aPosition.x+1.0)*0.5,(1.0-aPosition.y)*0.5); }"
        /**
         * Output is camera rgb times mask red, so 255 shows the full image, 128 about half
         * brightness and 0 black. Alpha is always 1, so the layer is opaque.
         */
        const val FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
                "precision mediump float; uniform samplerExternalOES uCamera; uniform sampler2D uMask;" +
                " varying vec2 vCameraUv; varying vec2 vMaskUv;" +
                " void main(){ gl_FragColor=vec4(texture2D(uCamera,vCameraUv).rgb*texture2D(uMask,vMaskUv).r,1.0); }"
    }
}
