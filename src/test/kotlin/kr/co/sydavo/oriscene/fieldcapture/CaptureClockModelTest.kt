/*
 * Plain JUnit tests of CaptureClockModel and datasetTimelineFailureCode. They feed anchors of a
 * source timestamp against an observed elapsed-realtime timestamp, mark boundaries, and read
 * snapshot() to check each mapping's offset, drift, sample and duplicate counts, quality,
 * confidence and reasons. They also check that finalization is accepted once, with later requests
 * and completions refused, and that the dataset timeline check reports the first rule a timeline
 * breaks.
 */
package kr.co.sydavo.oriscene.fieldcapture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CaptureClockModelTest {
  @Test
  fun mapsSourcesPerSegmentAndSplitsOnlyAtSplittingBoundaries() {
    val clock = CaptureClockModel()
    clock.begin(elapsedRealtimeNs = 1_000L, sessionEpoch = 7L, rotationDegrees = 90)
    // 50 ppm drift: the observed clock gains 50 µs per second of source time.
    for (s in 0L..2L) clock.record(CaptureClockSource.ARCORE_FRAME, s * 1_000_000_000L, 5_000_000L + s * 1_000_050_000L)
    // A second anchor at source 2 s is refused, returning false, and counts as a duplicate rather
    // than a sample.
    assertFalse(clock.record(CaptureClockSource.ARCORE_FRAME, 2_000_000_000L, 9_000_000_000L))
    // Boundary calls return true when accepted; this one changes the rotation to 0.
    assertTrue(clock.markBoundary(CaptureClockBoundaryReason.ROTATION_CHANGED, 3_000_000_000L, 2_500L, rotationDegrees = 0))
    assertTrue(clock.markBoundary(CaptureClockBoundaryReason.USER_STOPPED, 3_100_000_000L, null))
    // This anchor comes after the user stop and, per the asserts, forms the second mapping on its
    // own.
    clock.record(CaptureClockSource.ARCORE_FRAME, 4_000_000_000L, 4_100_000_000L)

    val snapshot = clock.snapshot()
    assertEquals(2, snapshot.segmentCount)
    // The three boundaries are numbered 0 to 2, and the segment index becomes 1 only at the third.
    assertEquals(listOf(0 to 0, 1 to 0, 2 to 1), snapshot.boundaries.map { it.sequence to it.segmentIndex })
    assertEquals(listOf(90, 0, 90), snapshot.boundaries.map { it.rotationDegrees })
    val (first, second) = snapshot.mappings
    assertEquals("android-elapsed-realtime", first.targetClock)
    assertEquals(5_000_000L, first.offsetNs)
    assertEquals(50.0, first.driftPpm!!, 1e-9)
    // Three samples and one duplicate, which brings ESTIMATED and MEDIUM rather than a higher
    // grade, with only the duplicate as the reason.
    assertEquals(3L to 1L, first.sampleCount to first.duplicateCount)
    assertEquals(CaptureClockQuality.ESTIMATED to CaptureClockConfidence.MEDIUM, first.quality to first.confidence)
    assertEquals(listOf(CaptureClockReason.DUPLICATE_SOURCE_TIMESTAMP), first.reasons)
    assertEquals(1, second.segmentIndex)
    // A single anchor gives no drift estimate and is graded SINGLE_ANCHOR with LOW confidence.
    assertEquals(CaptureClockQuality.SINGLE_ANCHOR to CaptureClockConfidence.LOW, second.quality to second.confidence)
    assertEquals(listOf(CaptureClockReason.SINGLE_ANCHOR_ONLY), second.reasons)
  }

  @Test
  fun regressionInvalidatesAndDriftOrResidualLimitsAMapping() {
    // The limits are tightened to 100 ppm drift and 1,000 ns residual RMS, so the IMU anchors
    // below break both.
    val clock = CaptureClockModel(maximumAbsoluteDriftPpm = 100.0, maximumResidualRmsNs = 1_000.0)
    clock.begin(0L, 1L, 0)
    clock.record(CaptureClockSource.ARCORE_DEPTH, 10L, 10L)
    // The depth source goes back from 10 to 5, which leaves one usable anchor and a regression,
    // and together these make the mapping INVALID.
    clock.record(CaptureClockSource.ARCORE_DEPTH, 5L, 20L)
    // 1% drift, and the middle anchor 20 µs off that line.
    clock.record(CaptureClockSource.IMU_ELAPSED_REALTIME, 0L, 0L)
    clock.record(CaptureClockSource.IMU_ELAPSED_REALTIME, 1_000_000L, 1_030_000L)
    // The line from (0, 0) to (2,000,000, 2,020,000) has slope 1.01, which is 10,000 ppm of drift,
    // a hundred times the limit.
    clock.record(CaptureClockSource.IMU_ELAPSED_REALTIME, 2_000_000L, 2_020_000L)
    // The mappings are taken in the order their sources were first recorded: depth, then IMU.
    val (depth, imu) = clock.snapshot().mappings
    assertEquals(CaptureClockQuality.INVALID to CaptureClockConfidence.NONE, depth.quality to depth.confidence)
    assertEquals(listOf(CaptureClockReason.SINGLE_ANCHOR_ONLY, CaptureClockReason.SOURCE_TIMESTAMP_REGRESSION), depth.reasons)
    // Going over the limits makes the mapping LIMITED rather than INVALID.
    assertEquals(CaptureClockQuality.LIMITED, imu.quality)
    assertEquals(listOf(CaptureClockReason.EXCESSIVE_DRIFT, CaptureClockReason.HIGH_RESIDUAL), imu.reasons)
  }

  @Test
  fun finalizationRunsOnceAndCountsDuplicateRequests() {
    val clock = CaptureClockModel()
    // Finalization is refused before begin().
    assertFalse(clock.tryBeginFinalization(CaptureClockBoundaryReason.USER_STOPPED, 0L, null))
    clock.begin(100L, 1L, 0)
    assertTrue(clock.tryBeginFinalization(CaptureClockBoundaryReason.MAX_DURATION_REACHED, 500L, 400L))
    // A second request after the first is accepted returns false and is counted as a duplicate.
    assertFalse(clock.tryBeginFinalization(CaptureClockBoundaryReason.USER_STOPPED, 600L, null))
    // Anchors are refused once finalization has begun.
    assertFalse(clock.record(CaptureClockSource.ARCORE_FRAME, 1L, 700L))
    // A blank error code on a failed completion is rejected with IllegalArgumentException.
    assertThrows { clock.completeFinalization(success = false, elapsedRealtimeNs = 800L, errorCode = " ") }
    // A completion at 499 ns is rejected because it comes before the request at 500 ns.
    assertThrows { clock.completeFinalization(success = true, elapsedRealtimeNs = 499L) }
    assertTrue(clock.completeFinalization(success = false, elapsedRealtimeNs = 800L, errorCode = "MUXER_FAILED"))
    // Only the first completion counts; a later one returns false.
    assertFalse(clock.completeFinalization(success = true, elapsedRealtimeNs = 900L))

    val snapshot = clock.snapshot()
    assertEquals(CaptureClockLifecycle.FINALIZED, snapshot.lifecycle)
    assertEquals(
      CaptureFinalizationEvidence(1, 1, 1, CaptureClockBoundaryReason.MAX_DURATION_REACHED, 500L, 800L, false, "MUXER_FAILED"),
      snapshot.finalization,
    )
    // The finalization request adds the last boundary, with the reason given in the first accepted
    // request.
    assertEquals(CaptureClockBoundaryReason.MAX_DURATION_REACHED, snapshot.boundaries.last().reason)
    clock.begin(1_000L, 2L, 0)
    // A new begin() resets the duplicate request count.
    assertEquals(0, clock.snapshot().finalization.duplicateRequestCount)
  }

  @Test
  fun datasetTimelineFailsOnTheFirstBrokenRule() {
    val good = CaptureDatasetTimeline("video/avc", 1920, 1080, 90, 1_000_000L, 0, 0L, 966_666L, 30L, 1L, 0L, null)
    // null means the timeline breaks no rule.
    assertNull(datasetTimelineFailureCode(good))
    // Both the mime and the sample count are wrong, and the track-missing code is reported.
    assertEquals("DATASET_VIDEO_TRACK_MISSING", datasetTimelineFailureCode(good.copy(videoTrackMime = "audio/mp4a", sampleCount = 0L)))
    assertEquals("DATASET_VIDEO_PTS_UNAVAILABLE", datasetTimelineFailureCode(good.copy(lastPtsUs = null)))
    // A negative last PTS is reported as a range error even though the PTS also regresses twice.
    assertEquals("DATASET_VIDEO_PTS_RANGE_INVALID", datasetTimelineFailureCode(good.copy(lastPtsUs = -1L, ptsRegressionCount = 2L)))
    // A set errorCode is returned as it is, ahead of the missing video track.
    assertEquals("MUX", datasetTimelineFailureCode(good.copy(errorCode = "MUX", videoTrackMime = null)))
  }

  /**
   * The test passes only on an IllegalArgumentException; no exception, or any other kind, fails
   * the assert.
   */
  private fun assertThrows(block: () -> Unit) {
    assertTrue(runCatching(block).exceptionOrNull() is IllegalArgumentException)
  }
}
