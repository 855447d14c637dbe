/*
 * Holds one complete throttling budget per tier. Camera, display and mesh-draw rates are fixed at
 * 30, and upload, 3D geometry and mesh visibility stay on. Only the depth, mesh, quality and HUD
 * rates and the upload limit vary. The getters turn those rates into nanosecond intervals through
 * hzToIntervalNs.
 */
package kr.co.sydavo.oriscene.fieldcapture

/** Governor output is a complete budget, not a partial map of duty-cycle changes. */
data class ThermalGovernorBudget(
    val tier: ThermalGovernorTier,
    val cameraVideoFps: Float = 30f,
    val displayFps: Float = 30f,
    val depthHz: Float,
    val meshHz: Float,
    val qualityHz: Float,
    val hudHz: Float,
    val meshDrawHz: Float = 30f,
    val uploadActive: Boolean = true,
    val uploadRateLimit: Float,
    val geometry3dEnabled: Boolean = true,
    val hideMesh: Boolean = false,
) {
    /**
     * Construction throws IllegalArgumentException if any fixed field differs or any rate or
     * upload limit is not positive.
     */
    init {
        require(cameraVideoFps == 30f)
        require(displayFps == 30f)
        require(meshDrawHz == 30f)
        require(uploadActive)
        require(!hideMesh)
        require(geometry3dEnabled)
        require(depthHz > 0f && meshHz > 0f && qualityHz > 0f && hudHz > 0f)
        require(uploadRateLimit > 0f)
    }

    fun depthIntervalNs(): Long {
        return hzToIntervalNs(depthHz)
    }

    fun meshIntervalNs(): Long {
        return hzToIntervalNs(meshHz)
    }

    fun qualityIntervalNs(): Long {
        return hzToIntervalNs(qualityHz)
    }

    fun hudIntervalNs(): Long {
        return hzToIntervalNs(hudHz)
    }
}
