/*
 * JUnit tests check `CoverageMaskGenerator` and `EligibleDisplayMask`, which project world points
 * through a view matrix and a projection matrix into a byte mask smaller than the viewport. The
 * projection uses an identity view and a 90° perspective, so a point straight ahead at z = −2
 * lands on the mask's centre pixel.
 */
package kr.co.sydavo.oriscene.fieldcapture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoverageMaskTest {
    private val identity = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
    // Column-major perspective, 90° field of view, square aspect, near 0.1 m, far 100 m.
    private val perspective = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, -1.002f, -1f, 0f, 0f, -0.2002f, 0f)
    private val projection = CoverageProjection(identity, perspective, CoverageDisplayRotation.ROTATION_0)

    /**
     * Masks are row-major, one unsigned byte per pixel.
     */
    private fun pixel(pixels: ByteArray, width: Int, x: Int, y: Int) = pixels[y * width + x].toInt() and 0xff

    @Test
    fun coverageMaskMarksOnlyRepeatedlyObservedEvidenceAndReportsWhyItIsInvalid() {
        val model = WorldSurfaceEvidenceModel()
        model.ingestObservedPoints(1L, floatArrayOf(0f, 0f, -2f, 1f, 1f, 1f, -2f, 1f), WorldPoint3(0f, 0f, 0f), true)
        // The centre point is seen a second time, from a camera moved 0.1 m; the corner point was
        // seen only once.
        val evidence = model.ingestObservedPoints(2L, floatArrayOf(0f, 0f, -2f, 1f), WorldPoint3(0.1f, 0f, 0f), true)
        val generator = CoverageMaskGenerator()
        // A 400 × 400 viewport yields a mask 100 pixels wide, a quarter of the viewport.
        val frame = generator.generate(evidence, 400, 400, projection, CoverageMaskRuntime(true, true, 0L, 7L))

        assertTrue(frame.valid)
        assertEquals(100, frame.width)
        // Only the point seen twice is drawn: the centre is opened, the once-seen corner point is not.
        assertEquals(1, frame.projectedPointCount)
        assertEquals(255, pixel(frame.pixels, frame.width, 50, 50))
        assertEquals(0, pixel(frame.pixels, frame.width, 99, 0))

        fun reason(runtime: CoverageMaskRuntime) = generator.generate(evidence, 400, 400, projection, runtime).reason
        assertEquals(CoverageMaskReason.TRACKING_LOST, reason(CoverageMaskRuntime(false, true, 0L, 7L)))
        assertEquals(CoverageMaskReason.STALE_EVIDENCE, reason(CoverageMaskRuntime(true, true, 11L, 7L)))
        assertEquals(CoverageMaskReason.WORLD_ORIGIN_RESET, reason(CoverageMaskRuntime(true, true, 0L, 8L)))
        // The same runtime as the reset case now gives no reason, because the generator keeps the
        // last origin value it saw.
        assertEquals(CoverageMaskReason.NONE, reason(CoverageMaskRuntime(true, true, 0L, 8L)))
    }

    @Test
    fun eligibleDisplayMaskOpensAroundProjectedPointsAndOnlyWithPublishableEvidence() {
        val mask = EligibleDisplayMask()
        val ahead = floatArrayOf(0f, 0f, -2f)
        val frame = mask.generate(ahead, 400, 400, projection, true, true, true)
        assertTrue(frame.valid)
        assertEquals(255, pixel(frame.pixels, frame.width, 50, 50))
        // The feather ring is partly open, far pixels stay closed.
        val edge = pixel(frame.pixels, frame.width, 50 + 4, 50)
        assertTrue(edge in 1..254)
        assertEquals(0, pixel(frame.pixels, frame.width, 0, 0))

        assertFalse(mask.generate(ahead, 400, 400, projection, true, true, false).valid)
        // A point behind the camera does not project, so nothing opens.
        assertFalse(mask.generate(floatArrayOf(0f, 0f, 2f), 400, 400, projection, true, true, true).valid)
    }
}
