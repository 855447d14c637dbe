/*
 * Robolectric tests drive an ARCore Session to the point where a depth frame becomes world points,
 * and check the capability probe. The system properties "oriscene.arcore.availability" and
 * "oriscene.arcore.depthModes" control the ARCore availability and depth support these tests see,
 * and the @After hook clears them so they do not carry over. The depth path pushes the frame's
 * pose and intrinsics into `ArPoseHistory` before calling `acquire`, which needs that entry to
 * match.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.Manifest
import com.google.ar.core.Config
import com.google.ar.core.Session
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DepthPoseInputsTest {
  private val app = RuntimeEnvironment.getApplication()

  @After
  fun clearSettings() {
    System.clearProperty("oriscene.arcore.availability")
    System.clearProperty("oriscene.arcore.depthModes")
  }

  @Test
  fun depthFrameBecomesWorldPointsOnTheRoomSurfaces() {
    val session = Session(app)
    session.configure(session.config.also { it.depthMode = Config.DepthMode.AUTOMATIC })
    // Display rotation 0 at 1080 × 1920.
    session.setDisplayGeometry(0, 1080, 1920)
    session.resume()
    val history = ArPoseHistory()
    val first = session.update()
    // The first frame after a resume has no depth yet.
    assertNull(DepthFrameSnapshotFactory.acquire(first, first.camera, poseHistory = history))
    val frame = session.update()
    val pose = FloatArray(16).also { frame.camera.pose.toMatrix(it, 0) }
    val intrinsics = frame.camera.imageIntrinsics
    // The entry is pushed at the frame's own timestamp, which is why `acquire` reports an exact
    // history match, not an interpolated one.
    history.push(frame.timestamp, pose, DepthCameraIntrinsics(intrinsics.focalLength[0], intrinsics.focalLength[1],
      intrinsics.principalPoint[0], intrinsics.principalPoint[1], intrinsics.imageDimensions[0], intrinsics.imageDimensions[1]))

    val depth = DepthFrameSnapshotFactory.acquire(frame, frame.camera, poseHistory = history)!!
    assertEquals(DepthPoseMatchPolicy.FULL_HISTORY_MATCH, depth.poseMatchPolicy)
    assertTrue(depth.canonicalFusionEligible && depth.confidenceAvailable && DepthSampleGate.snapshotIsUsable(depth))
    val points = DepthSampleGate.sampleWorldPoints(depth, 300)
    assertTrue(points.size > 100)
    // The room: floor y = 0, ceiling 2.8 m, walls at x = ±3 m and z = ±4 m. Every point lies on one of them.
    for (p in points) {
      // Distance to the nearest of the four surface families; each point must be within 3 cm of
      // one.
      val off = minOf(abs(p.y), abs(p.y - 2.8f), abs(abs(p.x) - 3f), abs(abs(p.z) - 4f))
      assertTrue("$p is off every surface by $off m", off < 0.03f)
    }
    session.close()
  }

  @Test
  fun capabilityProbeAnswersFromAvailabilityPermissionAndDepthModes() {
    fun probe(): ArCoreCapabilityResult? {
      var result: ArCoreCapabilityResult? = null
      // Reads the result set by the callback, so a probe that answered later than this call would
      // return null.
      ArCoreCapabilityProbe.probe(app) { result = it }
      return result
    }
    // No camera permission: no session is made, so depth is not reported.
    assertEquals(ArCoreCapabilityResult(true, true, false), probe())
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    System.setProperty("oriscene.arcore.depthModes", "RAW_DEPTH_ONLY")
    assertEquals(ArCoreCapabilityResult(true, true, true), probe())
    // An empty depth-mode list means no depth, even with a session.
    System.setProperty("oriscene.arcore.depthModes", "")
    assertEquals(ArCoreCapabilityResult(true, true, false), probe())
    System.setProperty("oriscene.arcore.availability", "SUPPORTED_NOT_INSTALLED")
    // "Installed but missing" still counts as supported but not ready, so no session runs and no
    // depth is reported.
    assertEquals(ArCoreCapabilityResult(true, false, false), probe())
    System.setProperty("oriscene.arcore.availability", "UNSUPPORTED_DEVICE_NOT_CAPABLE")
    assertEquals(ArCoreCapabilityResult(false, false, false), probe())
  }
}
