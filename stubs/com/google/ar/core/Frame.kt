// Stand-in for ARCore's Frame and what hangs off it (Camera, CameraIntrinsics, LightEstimate, PointCloud,
// Coordinates2d, TrackingState, TrackingFailureReason, and the depth and confidence images as
// android.media.Image). Everything is computed from the frame's camera pose and the room in RoomScene:
// the camera image is imageWidth x imageHeight with focal length 0.8 x width at the centre; the depth
// grid is 160 wide at the same field of view; the display shows the image rotated by the display
// rotation and cropped to the viewport's aspect.
package com.google.ar.core

import android.graphics.ImageFormat
import android.media.Image
import com.google.ar.core.exceptions.NotYetAvailableException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

enum class TrackingState { TRACKING, PAUSED, STOPPED }

enum class TrackingFailureReason { NONE }

enum class Coordinates2d { OPENGL_NORMALIZED_DEVICE_COORDINATES, TEXTURE_NORMALIZED, IMAGE_PIXELS }

class CameraIntrinsics internal constructor(
    val focalLength: FloatArray,
    val principalPoint: FloatArray,
    val imageDimensions: IntArray,
)

class LightEstimate internal constructor(val state: State, val pixelIntensity: Float) {
    enum class State { NOT_VALID, VALID }

    /** The room is grey, so the colour scales are 1; the fourth value is the pixel intensity. */
    fun getColorCorrection(out: FloatArray, offset: Int) {
        floatArrayOf(1f, 1f, 1f, pixelIntensity).copyInto(out, offset)
    }
}

/** Feature points in world space, four floats each: x, y, z, confidence. */
class PointCloud internal constructor(val points: FloatBuffer) : AutoCloseable {
    override fun close() {}
}

class Camera internal constructor(private val frame: Frame) {
    val pose: Pose get() = frame.pose
    val trackingState: TrackingState get() = frame.trackingState
    val trackingFailureReason: TrackingFailureReason get() = TrackingFailureReason.NONE
    val imageIntrinsics: CameraIntrinsics
        get() = CameraIntrinsics(
            floatArrayOf(frame.focal, frame.focal),
            floatArrayOf(frame.imageWidth / 2f, frame.imageHeight / 2f),
            intArrayOf(frame.imageWidth, frame.imageHeight),
        )

    /** World to display-oriented camera: the inverse pose, then the display rotation about the view axis. */
    fun getViewMatrix(out: FloatArray, offset: Int) {
        val m = FloatArray(16)
        pose.toMatrix(m, 0)
        val c = frame.cosRotation; val s = frame.sinRotation
        for (col in 0..2) {
            // Column col of R^T is row col of R; rotate it by the display rotation.
            val rx = m[col]; val ry = m[4 + col]; val rz = m[8 + col]
            out[offset + col * 4] = c * rx - s * ry
            out[offset + col * 4 + 1] = s * rx + c * ry
            out[offset + col * 4 + 2] = rz
            out[offset + col * 4 + 3] = 0f
        }
        for (row in 0..2) {
            out[offset + 12 + row] = -(out[offset + row] * m[12] + out[offset + 4 + row] * m[13] + out[offset + 8 + row] * m[14])
        }
        out[offset + 15] = 1f
    }

    fun getProjectionMatrix(out: FloatArray, offset: Int, near: Float, far: Float) {
        out.fill(0f, offset, offset + 16)
        out[offset] = 1f / frame.extentX
        out[offset + 5] = 1f / frame.extentY
        out[offset + 10] = -(far + near) / (far - near)
        out[offset + 11] = -1f
        out[offset + 14] = -2f * far * near / (far - near)
    }
}

class Frame internal constructor(
    val timestamp: Long,
    internal val pose: Pose,
    internal val trackingState: TrackingState,
    internal val imageWidth: Int,
    internal val imageHeight: Int,
    displayRotation: Int,
    viewportWidth: Int,
    viewportHeight: Int,
    private val displayGeometryChanged: Boolean,
    private val depthMode: Config.DepthMode,
    private val depthReady: Boolean,
) {
    internal val focal = 0.8f * imageWidth
    internal val cosRotation = cos(displayRotation * Math.PI / 2).toFloat()
    internal val sinRotation = sin(displayRotation * Math.PI / 2).toFloat()

    /** Half the visible view, in units of focal length, along the display's x and y. */
    internal val extentX: Float
    internal val extentY: Float

    init {
        val rotatedWidth = if (displayRotation % 2 == 1) imageHeight else imageWidth
        val rotatedHeight = if (displayRotation % 2 == 1) imageWidth else imageHeight
        var fractionX = 1f
        var fractionY = 1f
        if (viewportWidth > 0 && viewportHeight > 0) {
            val viewAspect = viewportWidth.toFloat() / viewportHeight
            val imageAspect = rotatedWidth.toFloat() / rotatedHeight
            if (viewAspect > imageAspect) fractionY = imageAspect / viewAspect else fractionX = viewAspect / imageAspect
        }
        extentX = rotatedWidth * fractionX / (2f * focal)
        extentY = rotatedHeight * fractionY / (2f * focal)
    }

    val camera = Camera(this)

    val lightEstimate: LightEstimate
        get() = if (trackingState == TrackingState.TRACKING) {
            LightEstimate(LightEstimate.State.VALID, grid.shade.average().toFloat() / 255f)
        } else {
            LightEstimate(LightEstimate.State.NOT_VALID, 0f)
        }

    fun hasDisplayGeometryChanged(): Boolean = displayGeometryChanged

    fun transformCoordinates2d(inputType: Coordinates2d, input: FloatBuffer, outputType: Coordinates2d, output: FloatBuffer) {
        val inStart = input.position()
        val outStart = output.position()
        for (i in 0 until input.remaining() / 2) {
            var a = input.get(inStart + 2 * i)
            var b = input.get(inStart + 2 * i + 1)
            // To camera-image pixels ...
            when (inputType) {
                Coordinates2d.TEXTURE_NORMALIZED -> { a *= imageWidth; b *= imageHeight }
                Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES -> {
                    val xd = a * extentX; val yd = b * extentY
                    a = imageWidth / 2f + focal * (cosRotation * xd + sinRotation * yd)
                    b = imageHeight / 2f - focal * (-sinRotation * xd + cosRotation * yd)
                }
                Coordinates2d.IMAGE_PIXELS -> {}
            }
            // ... and from them to the output type.
            when (outputType) {
                Coordinates2d.TEXTURE_NORMALIZED -> { a /= imageWidth; b /= imageHeight }
                Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES -> {
                    val xc = (a - imageWidth / 2f) / focal; val yc = (imageHeight / 2f - b) / focal
                    a = (cosRotation * xc - sinRotation * yc) / extentX
                    b = (sinRotation * xc + cosRotation * yc) / extentY
                }
                Coordinates2d.IMAGE_PIXELS -> {}
            }
            output.put(outStart + 2 * i, a)
            output.put(outStart + 2 * i + 1, b)
        }
    }

    fun acquirePointCloud(): PointCloud {
        val m = FloatArray(16)
        pose.toMatrix(m, 0)
        val found = ArrayList<Float>()
        val f = RoomScene.features
        if (trackingState == TrackingState.TRACKING) {
            for (i in 0 until f.size / 3) {
                val dx = f[3 * i] - m[12]; val dy = f[3 * i + 1] - m[13]; val dz = f[3 * i + 2] - m[14]
                // Camera coordinates: R^T (p - t).
                val x = m[0] * dx + m[1] * dy + m[2] * dz
                val y = m[4] * dx + m[5] * dy + m[6] * dz
                val z = m[8] * dx + m[9] * dy + m[10] * dz
                if (z > -0.1f) continue
                val u = imageWidth / 2f + focal * x / -z
                val v = imageHeight / 2f - focal * y / -z
                if (u < 0f || u >= imageWidth || v < 0f || v >= imageHeight) continue
                found += listOf(f[3 * i], f[3 * i + 1], f[3 * i + 2], (1f + z / 10f).coerceIn(0f, 1f))
            }
        }
        val buffer = ByteBuffer.allocateDirect(found.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        buffer.put(found.toFloatArray()).rewind()
        return PointCloud(buffer)
    }

    /** Smoothed depth: every pixel filled. Needs DepthMode.AUTOMATIC. */
    fun acquireDepthImage16Bits(): Image {
        checkDepth(automaticOnly = true)
        return DepthImage(ImageFormat.DEPTH16, grid.width, grid.height, 2, timestamp) { i -> grid.depthMm[i] }
    }

    /** Raw depth: pixels whose confidence is under 64 (grazing or far surfaces) are 0. */
    fun acquireRawDepthImage16Bits(): Image {
        checkDepth(automaticOnly = false)
        return DepthImage(ImageFormat.DEPTH16, grid.width, grid.height, 2, timestamp) { i ->
            if (grid.confidence[i] >= 64) grid.depthMm[i] else 0
        }
    }

    fun acquireRawDepthConfidenceImage(): Image {
        checkDepth(automaticOnly = false)
        return DepthImage(ImageFormat.Y8, grid.width, grid.height, 1, timestamp) { i -> grid.confidence[i] }
    }

    private fun checkDepth(automaticOnly: Boolean) {
        check(depthMode == Config.DepthMode.AUTOMATIC || (!automaticOnly && depthMode == Config.DepthMode.RAW_DEPTH_ONLY)) {
            "Depth mode $depthMode does not give this image."
        }
        if (!depthReady) throw NotYetAvailableException("Depth is not available yet.")
    }

    internal class Grid(val width: Int, val height: Int) {
        val depthMm = IntArray(width * height)
        val confidence = IntArray(width * height)
        val shade = IntArray(width * height)
    }

    /** Depth grid cast once per frame: depth along the optical axis in mm, confidence and grey level. */
    internal val grid: Grid by lazy {
        val g = Grid(160, 160 * imageHeight / imageWidth)
        val m = FloatArray(16)
        pose.toMatrix(m, 0)
        val o = floatArrayOf(m[12], m[13], m[14])
        val d = FloatArray(3)
        val hit = FloatArray(4)
        for (y in 0 until g.height) for (x in 0 until g.width) {
            val cx = ((x + 0.5f) * imageWidth / g.width - imageWidth / 2f) / focal
            val cy = -((y + 0.5f) * imageHeight / g.height - imageHeight / 2f) / focal
            // The ray (cx, cy, -1) in camera space, so its parameter at the hit is the depth.
            for (a in 0..2) d[a] = m[a] * cx + m[4 + a] * cy - m[8 + a]
            val depth = RoomScene.cast(o, d, hit)
            val i = y * g.width + x
            g.depthMm[i] = (depth * 1000f).roundToInt().coerceIn(0, 65535)
            g.confidence[i] = (255f * (0.5f + 0.5f * hit[3]) * (1f - depth / 10f)).roundToInt().coerceIn(0, 255)
            g.shade[i] = RoomScene.shade(hit)
        }
        g
    }
}

/** One-plane image of [width] x [height] samples of [bytes] bytes each (little-endian 16-bit or 8-bit). */
private class DepthImage(
    private val format: Int,
    private val width: Int,
    private val height: Int,
    bytes: Int,
    private val timestamp: Long,
    sample: (Int) -> Int,
) : Image() {
    private val plane = object : Plane() {
        private val data = ByteBuffer.allocateDirect(width * height * bytes).order(ByteOrder.nativeOrder()).apply {
            for (i in 0 until width * height) if (bytes == 2) putShort(sample(i).toShort()) else put(sample(i).toByte())
            rewind()
        }
        override fun getRowStride(): Int = width * bytes
        override fun getPixelStride(): Int = bytes
        override fun getBuffer(): ByteBuffer = data
    }

    override fun getFormat(): Int = format
    override fun getWidth(): Int = width
    override fun getHeight(): Int = height
    override fun getTimestamp(): Long = timestamp
    override fun getTransform(): Int = 0
    override fun getScalingMode(): Int = 0
    override fun getPlanes(): Array<Plane> = arrayOf(plane)
    override fun close() {}
}
