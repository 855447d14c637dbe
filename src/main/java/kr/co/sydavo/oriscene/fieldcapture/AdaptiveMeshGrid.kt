/*
 * Picks a mesh grid profile by taking one candidate from each of five factors: depth range,
 * thermal state, analysis rate, mesh update latency and depth image size. It keeps whichever
 * candidate comes first in MeshGridProfile's declaration order. select starts from the range
 * profile and folds in each other factor with minProfile, so each factor can only keep the result
 * or move it earlier in that order.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.min

object AdaptiveMeshGrid {
    fun select(input: AdaptiveMeshGridInput): MeshGridProfile {
        var profile = profileForRange(input.rangeClass)
        // Thermal names match case-insensitively, and empty or unknown names give FAR.
        profile = minProfile(profile, profileForThermal(input.thermalState))
        profile = minProfile(profile, profileForAnalysisRate(input.analysisRateScale))
        profile = minProfile(profile, profileForMeshLatency(input.meshUpdateMs))
        return minProfile(profile, profileForDepthImageSize(input.depthWidth, input.depthHeight))
    }

    fun profileForRange(rangeClass: DepthRangeClass): MeshGridProfile =
        when (rangeClass) {
            DepthRangeClass.NEAR -> MeshGridProfile.NEAR
            DepthRangeClass.MID -> MeshGridProfile.MID
            DepthRangeClass.FAR -> MeshGridProfile.FAR
            DepthRangeClass.UNKNOWN -> MeshGridProfile.MID
        }

    private fun profileForThermal(thermalState: String): MeshGridProfile =
        when (thermalState.lowercase()) {
            "critical" -> MeshGridProfile.NEAR
            "serious" -> MeshGridProfile.NEAR
            "fair" -> MeshGridProfile.MID
            else -> MeshGridProfile.FAR
        }

    private fun profileForAnalysisRate(scale: Double): MeshGridProfile =
        when {
            // NaN, infinite, zero or negative scales give NEAR.
            !scale.isFinite() || scale <= 0.0 -> MeshGridProfile.NEAR
            scale < 0.75 -> MeshGridProfile.MID
            else -> MeshGridProfile.FAR
        }

    private fun profileForMeshLatency(meshUpdateMs: Double?): MeshGridProfile =
        when {
            // Null, NaN or negative latency gives FAR. Otherwise 55 ms gives MID and 90 ms gives
            // NEAR.
            meshUpdateMs == null -> MeshGridProfile.FAR
            !meshUpdateMs.isFinite() || meshUpdateMs < 0.0 -> MeshGridProfile.FAR
            meshUpdateMs >= 80.0 -> MeshGridProfile.NEAR
            meshUpdateMs >= 40.0 -> MeshGridProfile.MID
            else -> MeshGridProfile.FAR
        }

    private fun profileForDepthImageSize(width: Int, height: Int): MeshGridProfile {
        // Uses the smaller side: for 160x90 the result is 90, which is under 96, so MID.
        val minDim = min(width, height)
        return when {
            minDim < 48 -> MeshGridProfile.NEAR
            minDim < 96 -> MeshGridProfile.MID
            else -> MeshGridProfile.FAR
        }
    }

    /**
     * On a tie, first is kept.
     */
    private fun minProfile(first: MeshGridProfile, second: MeshGridProfile): MeshGridProfile =
        if (first.ordinal <= second.ordinal) first else second
}
