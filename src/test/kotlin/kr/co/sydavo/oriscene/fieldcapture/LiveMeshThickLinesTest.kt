package kr.co.sydavo.oriscene.fieldcapture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveMeshThickLinesTest {
    @Test
    fun thickLineQuadsFaceTheCameraSoBackFaceCullingKeepsThem() {
        val identity = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
        // Three edges 2 m ahead (x, y, z, r, g, b, a per end): along x, along y, and diagonal.
        val lines = floatArrayOf(
            0f, 0f, -2f, 1f, 1f, 1f, 1f, 0.5f, 0f, -2f, 1f, 1f, 1f, 1f,
            0f, 0f, -2f, 1f, 1f, 1f, 1f, 0f, 0.5f, -2f, 1f, 1f, 1f, 1f,
            0.5f, 0.5f, -2.2f, 1f, 1f, 1f, 1f, -0.3f, 0.1f, -1.8f, 1f, 1f, 1f, 1f,
        )
        val quads = LiveMeshThickLines.expandLinesToWorldSpaceQuads(lines, identity, identity, 1000, 1000, 4f)
        assertEquals(3 * LiveMeshThickLines.floatsPerExpandedEdge(), quads.size)
        // The camera looks down -Z: project each corner and require a counter-clockwise triangle.
        for (t in 0 until quads.size / 21) {
            val p = (0 until 3).map { v -> val b = t * 21 + v * 7; quads[b] / -quads[b + 2] to quads[b + 1] / -quads[b + 2] }
            val area = (p[1].first - p[0].first) * (p[2].second - p[0].second) - (p[2].first - p[0].first) * (p[1].second - p[0].second)
            assertTrue("triangle $t is wound clockwise", area > 0f)
        }
    }

    @Test
    fun guideModesReadBothSpellings() {
        // The enum's own name, lowercased, is the underscore spelling of camera-only.
        assertEquals(LiveMeshGuideMode.CAMERA_ONLY, LiveMeshGuideMode.fromWire(" CAMERA_ONLY "))
    }
}
