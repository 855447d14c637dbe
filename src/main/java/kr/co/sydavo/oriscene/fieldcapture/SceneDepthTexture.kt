package kr.co.sydavo.oriscene.fieldcapture

import android.media.Image
import android.opengl.GLES20
import android.os.SystemClock
import android.util.Log
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import com.google.ar.core.exceptions.NotYetAvailableException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Uploads the ARCore `DEPTH16` image as a luminance-alpha texture (16 bits per pixel) so a
 * shader can sample the depth for occlusion.
 *
 */
class SceneDepthTexture {

    private var textureId = 0
    private var width = 0
    private var height = 0
    private var frameValid = false
    private var lastDepthTimestampNs = 0L
    private var lastFrameTimestampNs = 0L

    fun depthTimestampNs(): Long = lastDepthTimestampNs
    fun frameTimestampNs(): Long = lastFrameTimestampNs

    fun isTemporallyFresh(
        currentFrameTimestampNs: Long = lastFrameTimestampNs,
        maxLagNs: Long = MAX_OCCLUSION_LAG_NS,
    ): Boolean {
        // Stale after invalidate() or release(), or before the first successful upload.
        if (!frameValid || lastDepthTimestampNs <= 0L) return false
        // A non-positive argument falls back to the frame timestamp recorded at upload.
        val frameTs = if (currentFrameTimestampNs > 0L) currentFrameTimestampNs else lastFrameTimestampNs
        if (frameTs <= 0L) return false
        // Symmetric lag check. For example, depth 40 ms behind the frame passes under the default
        // 100 ms limit, but 120 ms does not.
        return kotlin.math.abs(lastDepthTimestampNs - frameTs) <= maxLagNs
    }
    private var packedBytes: ByteBuffer? = null

    /** Column-major 3x3 mapping NDC (-1..1) to DEPTH16 sampling UV (0..1). */
    private val uvTransform = floatArrayOf(0.5f, 0f, 0f, 0f, 0.5f, 0f, 0.5f, 0.5f, 1f)

    fun ensureGl() {
        // Only the first call creates the texture. Calling release() zeroes textureId, so the next
        // call creates a new one.
        if (textureId != 0) return
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        textureId = ids[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /**
     * Acquire + upload the depth image for [frame]. DEPTH16 millimeters are packed into a
     * two-channel luminance-alpha texture. Returns true if a valid depth frame is now available.
     */
    fun updateFromFrame(frame: Frame): Boolean {
        // Cleared first so any failure or missing depth makes bind() return false, and rendering
        // proceeds without occlusion.
        frameValid = false
        return try {
            ensureGl()
            val image = frame.acquireDepthImage16Bits()
            image.use { uploadDepth(it, frame) }
        } catch (e: NotYetAvailableException) {
            false
        } catch (e: Exception) {
            try {
                Log.w(TAG, "ORISCENE_MESH action=SCENE_DEPTH_UPLOAD_FAILED note=occlusion_fail_open", e)
            } catch (t: Throwable) {
                // ignore logging failures
            }
            false
        }
    }

    private fun uploadDepth(image: Image, frame: Frame): Boolean {
        val plane = image.planes.firstOrNull() ?: return false
        val w = image.width
        val h = image.height
        if (w <= 0 || h <= 0) return false
        lastDepthTimestampNs = image.timestamp
        lastFrameTimestampNs = frame.timestamp

        // DEPTH16 is one 16-bit sample per pixel but the plane may have a row/pixel stride. Repack
        // to a tight W*H stream as unsigned little-endian shorts (low byte, then high byte).
        val src = plane.buffer.order(ByteOrder.nativeOrder())
        val dst = obtainPacked(w * h * 2)
        dst.clear()
        for (y in 0 until h) {
            for (x in 0 until w) {
                val srcOffset = y * plane.rowStride + x * plane.pixelStride
                // Offsets outside the buffer are written as depth 0 rather than throwing.
                val value = if (srcOffset + 1 < src.limit() && srcOffset >= 0) {
                    // Masking keeps the value unsigned, so depths above 32767 mm stay positive.
                    src.getShort(srcOffset).toInt() and 0xFFFF
                } else 0
                dst.put((value and 0xFF).toByte())
                dst.put(((value shr 8) and 0xFF).toByte())
            }
        }
        dst.flip()

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        // Storage is reallocated only when the size changes; same-size frames update in place.
        if (w != width || h != height) {
            width = w
            height = h
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE_ALPHA, w, h, 0,
                GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, dst)
        } else {
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, w, h,
                GLES20.GL_LUMINANCE_ALPHA, GLES20.GL_UNSIGNED_BYTE, dst)
        }
        updateUvTransform(frame)
        frameValid = true
        lastUploadElapsedMs = SystemClock.elapsedRealtime()
        return true
    }

    /** Bind to [unit] (texture unit 1 by default) for sampling the depth in the shader. */
    fun bind(unit: Int = GLES20.GL_TEXTURE1): Boolean {
        if (!frameValid || textureId == 0) return false
        GLES20.glActiveTexture(unit)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        return true
    }

    fun isFrameValid(): Boolean = frameValid
    fun textureId(): Int = textureId
    fun width(): Int = width
    fun height(): Int = height
    /**
     * Returns the live internal array, which is overwritten on every upload.
     */
    fun uvTransformColumnMajor3x3(): FloatArray = uvTransform

    /** Marks the current depth as invalid and clears its timestamps. */
    fun invalidate() {
        // Keeps the texture and buffer; only release() frees GL resources.
        frameValid = false
        lastDepthTimestampNs = 0L
        lastFrameTimestampNs = 0L
    }

    fun release() {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
            textureId = 0
        }
        width = 0
        height = 0
        packedBytes = null
        frameValid = false
        lastDepthTimestampNs = 0L
        lastFrameTimestampNs = 0L
    }

    private var lastUploadElapsedMs = 0L

    private fun obtainPacked(capacity: Int): ByteBuffer {
        val existing = packedBytes
        // Reuses a larger buffer; the buffer never shrinks.
        if (existing != null && existing.capacity() >= capacity) {
            existing.clear()
            return existing
        }
        val buffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder())
        packedBytes = buffer
        return buffer
    }

    /**
     * Map the full-screen quad corners (NDC) to texture UV so the shader samples the depth image
     * in the correct orientation regardless of display rotation. If the call fails, fall back to a
     * fixed NDC-to-UV mapping with v flipped.
     */
    private fun updateUvTransform(frame: Frame) {
        try {
            // NDC corners: (-1,-1), (1,-1), (-1,1) as an affine basis.
            val ndc = floatBufferOf(-1f, -1f, 1f, -1f, -1f, 1f)
            val tex = floatBufferOf(0f, 0f, 0f, 0f, 0f, 0f)
            frame.transformCoordinates2d(
                Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, ndc,
                Coordinates2d.TEXTURE_NORMALIZED, tex
            )
            tex.rewind()
            val u00 = tex.get(); val v00 = tex.get()        // (-1,-1)
            val u10 = tex.get(); val v10 = tex.get()        // (1,-1)
            val u01 = tex.get(); val v01 = tex.get()        // (-1,1)
            // Example: if ARCore maps NDC corners to UV corners unchanged (0,0), (1,0), (0,1),
            // this gives a=d=0.5, b=c=0 and tx=ty=0.5, matching the initial matrix.
            val a = 0.5f * (u10 - u00);  val b = 0.5f * (u01 - u00)
            val c = 0.5f * (v10 - v00); val d = 0.5f * (v01 - v00)
            val tx = u00 + a + b
            val ty = v00 + c + d
            // column-major: u = a*x + b*y + tx ; v = c*x + d*y + ty  (x,y in NDC [-1,1])
            uvTransform[0] = a; uvTransform[1] = c; uvTransform[2] = 0f
            uvTransform[3] = b; uvTransform[4] = d; uvTransform[5] = 0f
            uvTransform[6] = tx; uvTransform[7] = ty; uvTransform[8] = 1f
        } catch (e: Exception) {
            // This fallback flips v: y=1 gives v=0 and y=-1 gives v=1.
            uvTransform[0] = 0.5f; uvTransform[1] = 0f; uvTransform[2] = 0f
            uvTransform[3] = 0f; uvTransform[4] = -0.5f; uvTransform[5] = 0f
            uvTransform[6] = 0.5f; uvTransform[7] = 0.5f; uvTransform[8] = 1f
        }
    }

    companion object {
        private const val TAG = "ORISCENE_MESH"
        const val MAX_OCCLUSION_LAG_NS = 100_000_000L
    }
}

internal fun floatBufferOf(vararg values: Float): FloatBuffer {
    val buffer = ByteBuffer.allocateDirect(values.size * Float.SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer()
    buffer.put(values)
    buffer.rewind()
    return buffer
}
