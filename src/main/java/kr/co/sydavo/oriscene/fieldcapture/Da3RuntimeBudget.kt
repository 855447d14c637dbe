/*
 * Immutable set of per-tier capture rates and switches for DA3 inference, 3D geometry, video, HUD,
 * depth, mesh, quality and upload; by default, inference is on the server and on-device DA3 is
 * off.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class Da3RuntimeBudget(
    val thermalTier: ThermalTier,
    val da3TargetFps: Float,
    val da3Enabled: Boolean,
    val geometry3dEnabled: Boolean,
    val cameraVideoFps: Float = 30f,
    val arcoreDepthMeshFpsMax: Float = 4f,
    val hudHzMax: Float = 4f,
    val depthHz: Float = 8f,
    val meshHz: Float = 5f,
    val qualityHz: Float = 5f,
    val uploadActive: Boolean = true,
    val uploadRateLimit: Float = 1f,
    val blocksVideoQueue: Boolean = false,
    val inferenceLocation: String = "server",
    val onDeviceDa3Enabled: Boolean = false,
)
