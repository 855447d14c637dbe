/*
 * Tests the thermal capture budgets: per-tier sampling intervals, the intervals chosen per
 * performance mode, the mapping of thermal labels and legacy tiers onto governor tiers, and the
 * sampling-interval check. Budgets come from CaptureThermalGovernor.resolve, and the legacy DA3
 * policy is checked against the matching governor budget.
 */
package kr.co.sydavo.oriscene.fieldcapture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ThermalGovernorTest {
  @Test
  fun eachTierGivesAValidBudgetThatNeverSpeedsUpAsItHeats() {
    // Each budget gives four intervals in the order depth, mesh, quality, HUD. The first tier
    // depth of 125 000 000 ns is 8 Hz.
    val budgets = ThermalGovernorTier.entries.map { CaptureThermalGovernor.resolve(it) }
    val intervals = budgets.map { listOf(it.depthIntervalNs(), it.meshIntervalNs(), it.qualityIntervalNs(), it.hudIntervalNs()) }
    assertEquals(listOf(125_000_000L, 200_000_000L, 200_000_000L, 250_000_000L), intervals[0])
    assertEquals(listOf(500_000_000L, 500_000_000L, 500_000_000L, 1_000_000_000L), intervals[3])
    // Comparing neighbouring entries requires that no interval shrinks from one tier to the next,
    // so the enum must stay declared from coolest to hottest.
    intervals.zipWithNext().forEach { (cooler, hotter) -> cooler.zip(hotter).forEach { (a, b) -> assertTrue(a <= b) } }
    // Mesh and quality are built from depth, so they never run faster than it.
    budgets.forEach { assertTrue(it.meshHz <= it.depthHz && it.qualityHz <= it.depthHz) }
  }

  @Test
  fun performanceModesUseTheIntervalsTheCaptureCodeNames() {
    assertEquals(FULL_DEPTH_RECORD_INTERVAL_NS, depthRecordIntervalNs(CapturePerformanceMode.FULL))
    // The BALANCED interval is compared as a double with a 10 ns tolerance against the FAIR
    // millisecond constant scaled to nanoseconds.
    assertEquals(LIVE_ANALYSIS_INTERVAL_FAIR_MS * 1e6, depthRecordIntervalNs(CapturePerformanceMode.BALANCED).toDouble(), 10.0)
    assertEquals(LIVE_ANALYSIS_INTERVAL_THERMAL_MS * 1_000_000L, depthRecordIntervalNs(CapturePerformanceMode.CONSTRAINED))
    assertEquals(RECORDING_LIVE_MESH_INTERVAL_NS, liveMeshIntervalNs(true, LIVE_MESH_GPU_UPLOAD_PERFORMANCE_MODE))
    assertEquals(PREVIEW_QUALITY_INTERVAL_NS, qualityAnalysisIntervalNs(recordingActive = false))
    // The upper-case "FULL" is read as BALANCED, not as FULL.
    assertEquals(CapturePerformanceMode.BALANCED, CapturePerformanceMode.fromWireValue("FULL"))
  }

  @Test
  fun thermalLabelsAndLegacyTiersMapOntoGovernorTiers() {
    // Any label outside the four known ones, such as "unknown", falls back to NORMAL.
    assertEquals(
      listOf(ThermalGovernorTier.NORMAL, ThermalGovernorTier.WARM, ThermalGovernorTier.HOT, ThermalGovernorTier.SEVERE, ThermalGovernorTier.NORMAL),
      listOf("nominal", "fair", "serious", "critical", "unknown").map { CaptureThermalGovernor.fromThermalState(it) },
    )
    // Legacy tiers map one-to-one onto governor tiers in declaration order.
    assertEquals(ThermalGovernorTier.entries, ThermalTier.entries.map { CaptureThermalGovernor.fromLegacyTier(it) })
    val fair = Da3ThermalPolicy.resolve(ThermalTier.FAIR)
    val warm = CaptureThermalGovernor.resolve(ThermalGovernorTier.WARM)
    // The FAIR DA3 policy targets 1 fps and takes its depth, mesh and HUD rates from the WARM
    // governor budget.
    assertEquals(listOf(1f, warm.depthHz, warm.meshHz, warm.hudHz), listOf(fair.da3TargetFps, fair.depthHz, fair.arcoreDepthMeshFpsMax, fair.hudHzMax))
    assertFalse(Da3ThermalPolicy.resolve(ThermalTier.NORMAL, featureEnabled = false).da3Enabled)
    assertFalse(Da3ThermalPolicy.resolve(ThermalTier.SERIOUS).da3Enabled)
  }

  @Test
  fun samplingWaitsForTheWholeInterval() {
    // Sampling is due once exactly intervalNs has passed, that is 1 000 000 000 + 250 000 000 ns;
    // one nanosecond earlier it is not.
    assertFalse(CaptureThermalGovernor.shouldSample(nowNs = 1_249_999_999L, lastSampleNs = 1_000_000_000L, intervalNs = 250_000_000L))
    assertTrue(CaptureThermalGovernor.shouldSample(nowNs = 1_250_000_000L, lastSampleNs = 1_000_000_000L, intervalNs = 250_000_000L))
  }
}
