// Stand-in for ARCore's session configuration: Config, CameraConfig, CameraConfigFilter and
// RecordingConfig, with only the settings the project sets or reads.
package com.google.ar.core

import android.net.Uri
import android.util.Range
import android.util.Size
import java.util.EnumSet

class Config internal constructor() {
    /**
     * Only AUTO here, and Config starts with it; ARCore also has FIXED and starts with FIXED.
     */
    enum class FocusMode { AUTO }
    enum class UpdateMode { LATEST_CAMERA_IMAGE }
    enum class PlaneFindingMode { HORIZONTAL_AND_VERTICAL }
    enum class DepthMode { DISABLED, AUTOMATIC, RAW_DEPTH_ONLY }

    var focusMode = FocusMode.AUTO
    var updateMode = UpdateMode.LATEST_CAMERA_IMAGE
    /**
     * Starts at HORIZONTAL_AND_VERTICAL in this stub, unlike ARCore, whose Config starts with
     * HORIZONTAL.
     */
    var planeFindingMode = PlaneFindingMode.HORIZONTAL_AND_VERTICAL
    var depthMode = DepthMode.DISABLED

    internal fun copy(): Config = Config().also {
        it.focusMode = focusMode
        it.updateMode = updateMode
        it.planeFindingMode = planeFindingMode
        it.depthMode = depthMode
    }
}

class CameraConfig internal constructor(
    val imageSize: Size,
    val textureSize: Size,
    val fpsRange: Range<Int>,
) {
    enum class TargetFps(internal val fps: Int) { TARGET_FPS_30(30) }

    /** The stand-in camera has no depth sensor: its depth comes from the scene, as depth-from-motion would. */
    enum class DepthSensorUsage { DO_NOT_USE }

    val depthSensorUsage = DepthSensorUsage.DO_NOT_USE
}

class CameraConfigFilter(@Suppress("UNUSED_PARAMETER") session: Session) {
    var targetFps: EnumSet<CameraConfig.TargetFps> = EnumSet.allOf(CameraConfig.TargetFps::class.java)
}

class RecordingConfig(@Suppress("UNUSED_PARAMETER") session: Session) {
    internal var mp4DatasetUri: Uri? = null
    internal var autoStopOnPause = true
    internal var recordingRotation = 0

    fun setMp4DatasetUri(uri: Uri): RecordingConfig = apply { mp4DatasetUri = uri }
    fun setAutoStopOnPause(autoStop: Boolean): RecordingConfig = apply { autoStopOnPause = autoStop }
    fun setRecordingRotation(degrees: Int): RecordingConfig = apply { recordingRotation = degrees }
}
