/*
 * Turns a thermal tier into a Da3RuntimeBudget by taking rates from CaptureThermalGovernor and
 * then adding a DA3 frame rate for each tier.
 */
package kr.co.sydavo.oriscene.fieldcapture

object Da3ThermalPolicy {
    fun resolve(
        tier: ThermalTier,
        featureEnabled: Boolean = true,
    ): Da3RuntimeBudget {
        // Converts the tier to the governor's form and copies its rates into the budget; the
        // governor's mesh rate fills both meshHz and arcoreDepthMeshFpsMax.
        val governed = CaptureThermalGovernor.resolve(CaptureThermalGovernor.fromLegacyTier(tier))
        val base = Da3RuntimeBudget(
            thermalTier = tier,
            da3TargetFps = 0f,
            da3Enabled = false,
            geometry3dEnabled = true,
            cameraVideoFps = governed.cameraVideoFps,
            arcoreDepthMeshFpsMax = governed.meshHz,
            hudHzMax = governed.hudHz,
            depthHz = governed.depthHz,
            meshHz = governed.meshHz,
            qualityHz = governed.qualityHz,
            uploadActive = true,
            uploadRateLimit = governed.uploadRateLimit,
            blocksVideoQueue = false,
            onDeviceDa3Enabled = false,
        )
        // When the feature is off, every tier gets DA3 disabled at 0 fps, but geometry stays
        // enabled.
        if (!featureEnabled) return base
        // NORMAL gets 2 fps and FAIR gets 1 fps, while SERIOUS and CRITICAL keep DA3 off; because
        // this when is exhaustive, adding a tier will not compile until it is handled here.
        return when (tier) {
            ThermalTier.NORMAL -> base.copy(da3TargetFps = 2f, da3Enabled = true)
            ThermalTier.FAIR -> base.copy(da3TargetFps = 1f, da3Enabled = true)
            ThermalTier.SERIOUS -> base.copy(da3TargetFps = 0f, da3Enabled = false)
            ThermalTier.CRITICAL -> base.copy(da3TargetFps = 0f, da3Enabled = false)
        }
    }
}
