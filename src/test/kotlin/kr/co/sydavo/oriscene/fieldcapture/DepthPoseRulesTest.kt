/*
 * JUnit tests cover the pure rules behind depth fusion: per-sample depth acceptance, pose lookup
 * by timestamp with interpolation, the choice of pose policy, the discontinuity gate's jump and
 * recovery states, frame-timestamp gating, and depth-pixel-to-world mapping. Poses are 4 × 4
 * column-major float matrices, with the translation at indices 12 to 14.
 */
package kr.co.sydavo.oriscene.fieldcapture

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DepthPoseRulesTest {
  /**
   * Focal lengths 500, principal point (320, 240) and a 640 × 480 image, in the argument order
   * used by DepthPoseInputsTest.
   */
  private val intrinsics = DepthCameraIntrinsics(500f, 500f, 320f, 240f, 640, 480)

  /**
   * An identity matrix with its x translation at index 12.
   */
  private fun translation(x: Float) = FloatArray(16).also { it[0] = 1f; it[5] = 1f; it[10] = 1f; it[15] = 1f; it[12] = x }

  @Test
  fun depthSampleAcceptance() {
    // Confidence counts as available whenever a value is given.
    fun classify(mm: Int, confidence: Int?) = DepthSampleGate.classify(mm, confidence, confidence != null)
    // 149 mm and 65 001 mm both fall outside the accepted depth range.
    assertEquals(DepthSampleAccept.REJECT_INVALID_DEPTH, classify(149, 255))
    assertEquals(DepthSampleAccept.REJECT_INVALID_DEPTH, classify(65_001, 255))
    // With no confidence value at all, a valid depth is simply accepted.
    assertEquals(DepthSampleAccept.ACCEPT, classify(20_000, null))
    // Up to 5 m (inclusive) a low confidence is kept provisionally, beyond it rejected.
    assertEquals(DepthSampleAccept.ACCEPT_PROVISIONAL, classify(5_000, 15))
    // The confidence needed changes at 5 m: 16 or more up to 5 000 mm, 128 or more beyond.
    assertEquals(DepthSampleAccept.ACCEPT, classify(5_000, 16))
    assertEquals(DepthSampleAccept.REJECT_CONFIDENCE, classify(5_001, 127))
    assertEquals(DepthSampleAccept.ACCEPT, classify(5_001, 128))
  }

  @Test
  fun poseMatchingByTimestamp() {
    // Three entries at most, and a match must lie within 50 ms.
    val history = ArPoseHistory(capacity = 3, maxMatchDeltaNs = 50_000_000L)
    history.push(1_000_000_000L, translation(0f), intrinsics)
    // 0.6 m along x and a 20° turn about y.
    history.push(1_060_000_000L, PoseSe3.matrixFromPose(0.6f, 0f, 0f, 0.98481f, 0f, 0.17365f, 0f), intrinsics)
    val between = history.lookup(1_030_000_000L)
    assertTrue(between.matched && between.interpolated)
    // 1.03 s is halfway between the two entries, so x is half of 0.6 m and the turn is half of
    // 20°.
    assertEquals(0.3f, between.entry!!.poseMatrix[12], 1e-5f)
    assertEquals(10f, PoseSe3.rotationDeltaDegrees(between.entry!!.poseMatrix, translation(0f)), 0.01f)
    // 30 ms away from both neighbours.
    assertEquals(30_000_000L, between.deltaNs)
    // Past the newest entry nothing is extrapolated.
    assertFalse(history.lookup(1_070_000_000L).matched)

    // The frame time is 1.1 s and the current pose is shifted 9 m in x, so a fallback is easy to
    // spot.
    fun resolve(mode: DepthAcquisitionMode, depthNs: Long) =
      DepthPosePolicy.resolve(mode, depthNs, 1_100_000_000L, translation(9f), intrinsics, null, history)
    val interpolated = resolve(DepthAcquisitionMode.FULL_DEPTH, 1_030_000_000L)
    assertEquals(DepthPoseMatchPolicy.FULL_HISTORY_INTERPOLATED, interpolated.policy)
    assertEquals(1_030_000_000L, interpolated.poseTimestampNs)
    assertTrue(interpolated.canonicalFusionEligible)
    val unmatched = resolve(DepthAcquisitionMode.FULL_DEPTH, 1_200_000_000L)
    // 1.2 s is past the history, so the current pose is used and the result is kept out of fusion.
    assertEquals(DepthPoseMatchPolicy.FULL_UNMATCHED_CURRENT_FALLBACK, unmatched.policy)
    assertEquals(9f, unmatched.poseMatrix[12])
    assertFalse(unmatched.canonicalFusionEligible)
    val raw = resolve(DepthAcquisitionMode.RAW_DEPTH, 1_030_000_000L)
    assertEquals(DepthPoseMatchPolicy.RAW_CURRENT_FRAME, raw.policy)
    // Raw depth always takes the current frame's pose: 1.1 s − 1.03 s = 70 ms, and it stays
    // fusion-eligible.
    assertEquals(70_000_000L, raw.depthToPoseDeltaNs)
    assertTrue(raw.canonicalFusionEligible)
  }

  @Test
  fun poseDiscontinuityJumpsAndRecovers() {
    val gate = PoseDiscontinuityGate(0.35f, 12f, 3)
    assertEquals(WorldFrameContinuity.WORLD_FRAME_STABLE, gate.evaluate(0f, 0f, 0f, 1f, 0f, 0f, 0f))
    // A 0.3 m step stays under the 0.35 m threshold.
    assertEquals(WorldFrameContinuity.WORLD_FRAME_STABLE, gate.evaluate(0.3f, 0f, 0f, 1f, 0f, 0f, 0f))
    // A 0.4 m step exceeds it, so the frame is a jump and the epoch advances.
    assertEquals(WorldFrameContinuity.WORLD_FRAME_JUMP, gate.evaluate(0.7f, 0f, 0f, 1f, 0f, 0f, 0f))
    assertEquals(1, gate.worldFrameEpoch())
    assertFalse(gate.allowsFusion())
    assertEquals(WorldFrameContinuity.WORLD_FRAME_RECOVERING, gate.evaluate(0.7f, 0f, 0f, 1f, 0f, 0f, 0f))
    assertEquals(WorldFrameContinuity.WORLD_FRAME_RECOVERING, gate.evaluate(0.7f, 0f, 0f, 1f, 0f, 0f, 0f))
    // Recovery takes three steady evaluations, and the third one is stable again.
    assertEquals(WorldFrameContinuity.WORLD_FRAME_STABLE, gate.evaluate(0.7f, 0f, 0f, 1f, 0f, 0f, 0f))
    // A 20° turn about y is a rotation jump; through the matrix form as the view calls it.
    val turned = PoseSe3.matrixFromPose(0.7f, 0f, 0f, 0.98481f, 0f, 0.17365f, 0f)
    assertEquals(WorldFrameContinuity.WORLD_FRAME_JUMP, gate.evaluateReferenceMatrix(turned))
    // Two jumps, one of them rotational, and an epoch count of 3: the starting epoch 0 plus one
    // per jump.
    assertEquals(mapOf("worldFrameJumpCount" to 2, "rotationJumpCount" to 1, "successfulRelocalizationCount" to 0, "worldFrameEpochCount" to 3), gate.debugCounters())
  }

  @Test
  fun frameTimestampGating() {
    val gate = FrameTimestampGate()
    assertEquals(FrameTimestampDecision.ACCEPT, gate.evaluate(100L))
    assertEquals(FrameTimestampDecision.DUPLICATE, gate.evaluate(100L))
    // Any timestamp below the last accepted one is a regression.
    assertEquals(FrameTimestampDecision.REGRESSION, gate.evaluate(99L))
    assertEquals(FrameTimestampDecision.ACCEPT, gate.evaluate(101L))
    gate.reset()
    // After reset, even 0 is accepted.
    assertEquals(FrameTimestampDecision.ACCEPT, gate.evaluate(0L))
    // A frame is fresh only when the second timestamp exceeds the first, so two zeros are not
    // fresh.
    assertTrue(isFreshArFrame(100L, 101L) && !isFreshArFrame(100L, 100L) && !isFreshArFrame(0L, 0L))
  }

  @Test
  fun depthPixelsMapToImageAndWorld() {
    // A 4x3 depth grid over the 640x480 image: each depth pixel spans 160 image pixels.
    val mapping = DepthCoordinateMapper.syntheticUvToImageMapping(4, 3, 640, 480)
    // (0.5, 0.5) is the centre of the first cell: 0.5 × 160 = 80 on both axes.
    assertArrayEquals(floatArrayOf(80f, 80f), mapping.imagePixelAtDepthPixel(0.5f, 0.5f), 1e-4f)
    assertArrayEquals(floatArrayOf(160f, 80f), mapping.imagePixelAtDepthPixel(1.0f, 0.5f), 1e-4f)
    // Coordinates past the grid are clamped to the last cell's centre: 3.5 × 160 = 560 and 2.5 ×
    // 160 = 400.
    assertArrayEquals(floatArrayOf(560f, 400f), mapping.imagePixelAtDepthPixel(9f, 9f), 1e-4f)
    // Without a given mapping only a grid of the image's own size maps (1:1).
    assertNull(DepthCoordinateMapper.resolveMapping(4, 3, intrinsics, null))
    assertEquals(mapping, DepthCoordinateMapper.resolveMapping(4, 3, intrinsics, mapping))
    // Image pixel (420, 140) at 2 m: 0.4 m right and 0.4 m up of the axis, 2 m ahead (-z); then the pose's 1 m shift in x.
    val world = FloatArray(3)
    // 2.625 × 160 = 420 and 0.875 × 160 = 140. Then (420 − 320) / 500 × 2 m = 0.4 m right, and
    // (240 − 140) / 500 × 2 m = 0.4 m up.
    DepthCoordinateMapper.worldPointFromDepthPixel(2.625f, 0.875f, 2f, mapping, intrinsics, translation(1f), world, 0)
    assertArrayEquals(floatArrayOf(1.4f, 0.4f, -2f), world, 1e-4f)
  }
}
