/*
 * Pacing constants and pure decision helpers that throttle capture work: depth integration, live
 * mesh upload, analysis rate, the per-frame budget for heavy work and bridge event gating.
 * Intervals that depend on the mode come from CaptureThermalGovernor through
 * governorBudgetForPerformanceMode, which maps FULL, BALANCED and CONSTRAINED to the NORMAL, WARM
 * and HOT tiers. The other helpers only compute a Boolean or an interval from their arguments.
 */
package kr.co.sydavo.oriscene.fieldcapture

/**
 * 125 ms, which is eight depth records per second.
 */
const val FULL_DEPTH_RECORD_INTERVAL_NS = 125_000_000L
val LIVE_MESH_GPU_UPLOAD_PERFORMANCE_MODE = CapturePerformanceMode.BALANCED
const val PREVIEW_LIVE_MESH_INTERVAL_NS = 200_000_000L
const val RECORDING_LIVE_MESH_INTERVAL_NS = 200_000_000L
const val PREVIEW_QUALITY_INTERVAL_NS = 200_000_000L
const val RECORDING_QUALITY_INTERVAL_NS = 200_000_000L
/**
 * 125, 166 and 500 ms work out to 8, about 6 and 2 analyses per second.
 */
const val LIVE_ANALYSIS_INTERVAL_NORMAL_MS = 125L
const val LIVE_ANALYSIS_INTERVAL_FAIR_MS = 166L
const val LIVE_ANALYSIS_INTERVAL_THERMAL_MS = 500L
/** Per-frame draw budget for heavy work. */
const val DRAW_FRAME_HEAVY_BUDGET_NS = 10_000_000L

fun shouldIntegrateRawDepthTimestamp(
    depthTimestampNs: Long,
    lastIntegratedTimestampNs: Long
): Boolean {
    // A timestamp that is zero or negative always passes. Any other timestamp passes only if it
    // differs from the last one integrated, so a repeated depth frame is skipped.
    if (depthTimestampNs <= 0L) return true
    return depthTimestampNs != lastIntegratedTimestampNs
}

/**
 * For example, scale 1.0 gives 125 ms, 0.5 gives 166 ms and 0.0 or below gives 500 ms. NaN and
 * either infinity fall back to 125 ms.
 */
fun analysisIntervalMsForScale(scale: Double): Long =
    when {
        !scale.isFinite() -> LIVE_ANALYSIS_INTERVAL_NORMAL_MS
        scale <= 0.0 -> LIVE_ANALYSIS_INTERVAL_THERMAL_MS
        scale < 0.75 -> LIVE_ANALYSIS_INTERVAL_FAIR_MS
        else -> LIVE_ANALYSIS_INTERVAL_NORMAL_MS
    }

/**
 * Matching ignores case and surrounding whitespace, so " Hot " gives 500 ms. Null or unrecognised
 * states give 250 ms.
 */
fun lightweightRevealAnalysisIntervalMs(thermalState: String?): Long =
    when (thermalState?.trim()?.lowercase()) {
        "shutdown", "critical", "emergency" -> 1_000L
        "serious", "hot", "severe" -> 500L
        "moderate", "warm", "fair", "light" -> 333L
        else -> 250L
    }

fun governorBudgetForPerformanceMode(mode: CapturePerformanceMode): ThermalGovernorBudget =
    CaptureThermalGovernor.resolve(
        when (mode) {
            CapturePerformanceMode.FULL -> ThermalGovernorTier.NORMAL
            CapturePerformanceMode.BALANCED -> ThermalGovernorTier.WARM
            CapturePerformanceMode.CONSTRAINED -> ThermalGovernorTier.HOT
        }
    )

fun liveMeshIntervalNs(
    recordingActive: Boolean,
    performanceMode: CapturePerformanceMode = CapturePerformanceMode.FULL
): Long {
    return governorBudgetForPerformanceMode(performanceMode).meshIntervalNs()
}

fun shouldUploadLiveMeshNow(
    nowNs: Long,
    lastUploadNs: Long,
    intervalNs: Long,
    pendingTriangleCount: Int,
    lastUploadedTriangleCount: Int,
    hideOverlay: Boolean = false
): Boolean {
    // Upload at once when triangles are pending and nothing has been shown yet: there is no upload
    // time or the last upload had no triangles.
    if (pendingTriangleCount > 0 && (lastUploadNs == 0L || lastUploadedTriangleCount <= 0)) {
        return true
    }
    // The pending mesh is empty while triangles are shown, so the empty state is pushed at once
    // without waiting.
    if (pendingTriangleCount <= 0 && lastUploadedTriangleCount > 0) {
        return true
    }
    // Nothing pending and nothing shown, so there is nothing to upload.
    if (pendingTriangleCount <= 0 && lastUploadedTriangleCount <= 0) {
        return false
    }
    // Otherwise throttle by time. With a 200 ms interval and the last upload at 1.00 s, a call at
    // 1.15 s returns false and one at 1.20 s returns true.
    return nowNs - lastUploadNs >= intervalNs
}

fun qualityAnalysisIntervalNs(
    recordingActive: Boolean,
    performanceMode: CapturePerformanceMode = CapturePerformanceMode.FULL
): Long {
    return governorBudgetForPerformanceMode(performanceMode).qualityIntervalNs()
}

fun depthRecordIntervalNs(performanceMode: CapturePerformanceMode): Long {
    return governorBudgetForPerformanceMode(performanceMode).depthIntervalNs()
}

fun shouldGenerateCoverageMask(
    featureEnabled: Boolean,
    trackingValid: Boolean,
    evidenceContributionCount: Int
): Boolean {
    // All three conditions must hold; zero contributions means no mask.
    return featureEnabled && trackingValid && evidenceContributionCount > 0
}

/** Stop heavy CPU work when a frame exceeds the wall-clock budget. */
fun shouldContinueHeavyDrawWork(
    sessionResumed: Boolean,
    frameStartedElapsedRealtimeNs: Long,
    nowElapsedRealtimeNs: Long,
    budgetNs: Long = DRAW_FRAME_HEAVY_BUDGET_NS
): Boolean {
    if (!sessionResumed) return false
    // A current time earlier than the frame start counts as over budget.
    if (nowElapsedRealtimeNs < frameStartedElapsedRealtimeNs) return false
    // With the 10 ms default, 9 ms elapsed keeps working and 11 ms stops.
    return nowElapsedRealtimeNs - frameStartedElapsedRealtimeNs <= budgetNs
}

fun shouldEmitLiveBridgeEvents(destroyed: Boolean, sessionResumed: Boolean): Boolean =
    !destroyed && sessionResumed

fun shouldPostBridgeEventsViaMainHandler(): Boolean = true

fun shouldClearSessionResumedBeforeGlPause(): Boolean = true
