// Stand-in for ARCore's Session (with Anchor and RecordingStatus): serves one frame of RoomScene per
// update() while resumed, keeps the config, answers the depth modes from the system property
// `oriscene.arcore.depthModes` (comma-separated DepthMode names; AUTOMATIC,RAW_DEPTH_ONLY by default;
// DISABLED is always supported), and records what it serves to the MP4 dataset file.
package com.google.ar.core

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.os.SystemClock
import android.util.Range
import android.util.Size
import com.google.ar.core.exceptions.RecordingFailedException
import java.io.File
import java.nio.ByteBuffer

enum class RecordingStatus { NONE, OK, IO_ERROR }

class Anchor internal constructor(val pose: Pose) {
    var trackingState = TrackingState.TRACKING
        private set

    fun detach() {
        trackingState = TrackingState.STOPPED
    }
}

class Session(@Suppress("UNUSED_PARAMETER") context: Context) {
    private var current = Config()
    private var resumed = false
    private var closed = false
    private val startNs = SystemClock.elapsedRealtimeNanos()
    private var lastTimestampNs = 0L
    private var framesSinceResume = 0
    private var display = intArrayOf(0, 0, 0)
    private var displayChanged = false
    private var recorder: Recorder? = null
    private val cameraConfigs = listOf(
        CameraConfig(Size(640, 480), Size(1920, 1080), Range(30, 30)),
        CameraConfig(Size(1280, 720), Size(1920, 1080), Range(30, 30)),
    )

    var cameraConfig: CameraConfig = cameraConfigs[0]

    /** A copy: changes take effect through configure(). */
    val config: Config get() = current.copy()

    private var recordingStatus = RecordingStatus.NONE

    fun getRecordingStatus(): RecordingStatus = recordingStatus

    fun isDepthModeSupported(mode: Config.DepthMode): Boolean =
        mode == Config.DepthMode.DISABLED ||
            System.getProperty(DEPTH_MODES_PROPERTY, "AUTOMATIC,RAW_DEPTH_ONLY")!!.split(',').any { it.trim() == mode.name }

    fun configure(config: Config) {
        if (!isDepthModeSupported(config.depthMode)) throw UnsupportedOperationException("Depth mode ${config.depthMode} is not supported.")
        current = config.copy()
    }

    fun getSupportedCameraConfigs(filter: CameraConfigFilter): List<CameraConfig> =
        cameraConfigs.filter { config -> filter.targetFps.any { it.fps == config.fpsRange.upper } }

    /** The camera image goes to this GL texture on a device; here nothing draws it. */
    fun setCameraTextureName(textureId: Int) {}

    fun setDisplayGeometry(rotation: Int, widthPx: Int, heightPx: Int) {
        val next = intArrayOf(rotation, widthPx, heightPx)
        if (!next.contentEquals(display)) displayChanged = true
        display = next
    }

    fun resume() {
        check(!closed) { "Session is closed." }
        if (!resumed) framesSinceResume = 0
        resumed = true
    }

    fun pause() {
        resumed = false
        if (recorder?.autoStopOnPause == true) stopRecording()
    }

    fun close() {
        pause()
        stopRecording()
        closed = true
    }

    /**
     * The next frame: its timestamp is one frame interval after the last one (or now, after a pause),
     * the camera pose is RoomScene's at that time; tracking and depth start on the second frame after a
     * resume.
     */
    fun update(): Frame {
        check(resumed && !closed) { "Session is not resumed." }
        val timestampNs = maxOf(lastTimestampNs + 1_000_000_000L / cameraConfig.fpsRange.upper, SystemClock.elapsedRealtimeNanos())
        lastTimestampNs = timestampNs
        val first = framesSinceResume++ == 0
        val frame = Frame(
            timestamp = timestampNs,
            pose = RoomScene.cameraPose((timestampNs - startNs) / 1e9),
            trackingState = if (first) TrackingState.PAUSED else TrackingState.TRACKING,
            imageWidth = cameraConfig.imageSize.width,
            imageHeight = cameraConfig.imageSize.height,
            displayRotation = display[0],
            viewportWidth = display[1],
            viewportHeight = display[2],
            displayGeometryChanged = displayChanged,
            depthMode = current.depthMode,
            depthReady = !first,
        )
        displayChanged = false
        recorder?.let {
            try {
                it.write(frame)
            } catch (_: Exception) {
                recordingStatus = RecordingStatus.IO_ERROR
            }
        }
        return frame
    }

    fun createAnchor(pose: Pose): Anchor = Anchor(pose)

    fun startRecording(config: RecordingConfig) {
        if (recorder != null) throw RecordingFailedException("Recording is already running.")
        val uri = config.mp4DatasetUri
        if (uri?.scheme != "file" || uri.path.isNullOrEmpty()) throw RecordingFailedException("Needs a file URI: $uri")
        recorder = try {
            Recorder(File(uri.path!!), config.recordingRotation, config.autoStopOnPause, 1_000_000_000L / cameraConfig.fpsRange.upper)
        } catch (error: Exception) {
            throw RecordingFailedException(error.message)
        }
        recordingStatus = RecordingStatus.OK
    }

    fun stopRecording() {
        val active = recorder ?: return
        recorder = null
        active.finish()
        recordingStatus = RecordingStatus.NONE
    }

    /**
     * Writes each served frame as one video sample: the frame's grey image (RoomScene's shading on the
     * depth grid, one byte a pixel) through Android's MediaMuxer into [file]. Under Robolectric the
     * muxer writes the samples' bytes only, and Robolectric's MediaMetadataRetriever and MediaExtractor
     * read what is registered for a path, so finish() registers the file's video metadata and track there,
     * and under a key of its bytes (see [recordingContentKey]).
     */
    private class Recorder(
        private val file: File,
        private val rotation: Int,
        val autoStopOnPause: Boolean,
        private val intervalNs: Long,
    ) {
        private val muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        private var format: MediaFormat? = null
        private var track = -1
        private var firstNs = 0L
        private var lastNs = 0L
        private var frames = 0

        fun write(frame: Frame) {
            val grid = frame.grid
            if (format == null) {
                format = MediaFormat.createVideoFormat(MIME, grid.width, grid.height)
                track = muxer.addTrack(format!!)
                muxer.setOrientationHint(rotation)
                muxer.start()
                firstNs = frame.timestamp
            }
            val sample = ByteArray(grid.shade.size) { grid.shade[it].toByte() }
            val info = MediaCodec.BufferInfo()
            info.set(0, sample.size, (frame.timestamp - firstNs) / 1_000L, MediaCodec.BUFFER_FLAG_KEY_FRAME)
            muxer.writeSampleData(track, ByteBuffer.wrap(sample), info)
            lastNs = frame.timestamp
            frames++
        }

        fun finish() {
            val videoFormat = format
            if (videoFormat != null) muxer.stop()
            muxer.release()
            if (videoFormat == null) return
            // Up to one frame interval past the last frame's start.
            val durationMs = (lastNs - firstNs + intervalNs) / 1_000_000L
            videoFormat.setLong(MediaFormat.KEY_DURATION, durationMs * 1_000L)
            registerWithRobolectric(videoFormat, durationMs)
        }

        private fun registerWithRobolectric(videoFormat: MediaFormat, durationMs: Long) {
            val dataSource = try {
                Class.forName("org.robolectric.shadows.util.DataSource")
            } catch (_: ClassNotFoundException) {
                return // on a device the muxer wrote a real MP4
            }
            val bytes = file.readBytes()
            // Under the path, and under the content, for a recording that the app moves afterwards.
            val contentKey = contentKey(bytes).also { recordedContentKeys += it }
            for (key in listOf(file.absolutePath, contentKey)) {
                val source = dataSource.getMethod("toDataSource", String::class.java).invoke(null, key)
                Class.forName("org.robolectric.shadows.ShadowMediaExtractor")
                    .getMethod("addTrack", dataSource, MediaFormat::class.java, ByteArray::class.java)
                    .invoke(null, source, videoFormat, bytes)
                val addMetadata = Class.forName("org.robolectric.shadows.ShadowMediaMetadataRetriever")
                    .getMethod("addMetadata", dataSource, Int::class.javaPrimitiveType, String::class.java)
                mapOf(
                    MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO to "yes",
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to videoFormat.getInteger(MediaFormat.KEY_WIDTH).toString(),
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to videoFormat.getInteger(MediaFormat.KEY_HEIGHT).toString(),
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION to rotation.toString(),
                    MediaMetadataRetriever.METADATA_KEY_DURATION to durationMs.toString(),
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT to frames.toString(),
                ).forEach { (metadataKey, value) -> addMetadata.invoke(null, source, metadataKey, value) }
            }
        }
    }

    private companion object {
        const val DEPTH_MODES_PROPERTY = "oriscene.arcore.depthModes"
        const val MIME = "video/raw"
    }
}

private val recordedContentKeys = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

private fun contentKey(bytes: ByteArray): String =
    "arcore-recording:" + java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** The key a recording is also registered under with Robolectric's media classes, for a file that holds one. */
fun recordingContentKey(file: File): String? = contentKey(file.readBytes()).takeIf { it in recordedContentKeys }
