package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.min
import kotlin.math.roundToLong

/**
 * One thermal tier gives one complete budget. Each rate is the one the capture code already names
 * for that tier: depth runs at the live analysis intervals (125, 166 and 500 ms), the HUD at the
 * lightweight reveal interval of the thermal label that gives the tier (250, 333, 500 and 1000 ms),
 * mesh and quality at their 200 ms intervals but never faster than the depth they are built from,
 * and upload at Da3RuntimeBudget's limit.
 */
object CaptureThermalGovernor {
    fun resolve(tier: ThermalGovernorTier): ThermalGovernorBudget {
        val depthHz = 1_000f / when (tier) {
            ThermalGovernorTier.NORMAL -> LIVE_ANALYSIS_INTERVAL_NORMAL_MS
            ThermalGovernorTier.WARM -> LIVE_ANALYSIS_INTERVAL_FAIR_MS
            ThermalGovernorTier.HOT, ThermalGovernorTier.SEVERE -> LIVE_ANALYSIS_INTERVAL_THERMAL_MS
        }
        return ThermalGovernorBudget(
            tier = tier,
            depthHz = depthHz,
            meshHz = min(1e9f / PREVIEW_LIVE_MESH_INTERVAL_NS, depthHz),
            qualityHz = min(1e9f / PREVIEW_QUALITY_INTERVAL_NS, depthHz),
            hudHz = 1_000f / lightweightRevealAnalysisIntervalMs(
                when (tier) {
                    ThermalGovernorTier.NORMAL -> "nominal"
                    ThermalGovernorTier.WARM -> "fair"
                    ThermalGovernorTier.HOT -> "serious"
                    ThermalGovernorTier.SEVERE -> "critical"
                }
            ),
            uploadRateLimit = 1f,
        )
    }

    fun fromLegacyTier(tier: ThermalTier): ThermalGovernorTier =
        when (tier) {
            ThermalTier.NORMAL -> ThermalGovernorTier.NORMAL
            ThermalTier.FAIR -> ThermalGovernorTier.WARM
            ThermalTier.SERIOUS -> ThermalGovernorTier.HOT
            ThermalTier.CRITICAL -> ThermalGovernorTier.SEVERE
        }

    /** Takes the view's labels; "unknown" and anything else count as NORMAL. */
    fun fromThermalState(thermalState: String): ThermalGovernorTier =
        when (thermalState) {
            "fair" -> ThermalGovernorTier.WARM
            "serious" -> ThermalGovernorTier.HOT
            "critical" -> ThermalGovernorTier.SEVERE
            else -> ThermalGovernorTier.NORMAL
        }

    fun shouldSample(nowNs: Long, lastSampleNs: Long, intervalNs: Long): Boolean =
        nowNs - lastSampleNs >= intervalNs
}

/** For example, 8 Hz gives 125,000,000 ns. */
fun hzToIntervalNs(hz: Float): Long = (1_000_000_000.0 / hz).roundToLong()
