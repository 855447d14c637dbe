/*
 * Unit tests for the voxel cells of SurfaceFusionEngine and for the residual gate and
 * surface-association checks. Cell ids are integer voxel coordinates joined by colons, and each
 * engine update returns a snapshot of the cells.
 */
package kr.co.sydavo.oriscene.fieldcapture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SurfaceFusionTest {
    /**
     * Every frame shares id 1 and the "test" source. Provenance defaults to OBSERVED, so only an
     * explicit override marks a frame as estimated.
     */
    private fun frame(vararg points: GeometryPoint, provenance: SpatialProvenance = SpatialProvenance.OBSERVED) =
        GeometryObservation(1L, points.toList(), "test", 0.0, provenance)

    @Test
    fun cellsAverageRepeatedObservationsAndTheWeakestCellIsEvicted() {
        // With 0.1 m voxels, x = 0.01, 0.03 and 0.05 all fall into 0:0:0, 0.55 into 5:0:0, and
        // 1.05 into 10:0:0. The third cell exceeds maximumCells = 2, so 5:0:0, seen once at weight
        // 0.5, is evicted.
        val engine = SurfaceFusionEngine(voxelSizeMeters = 0.1f, maximumCells = 2)
        engine.update(frame(GeometryPoint(0.01f, 0.01f, 0.01f, 1f, "a"), GeometryPoint(0.55f, 0f, 0f, 0.5f, "b")))
        engine.update(frame(GeometryPoint(0.03f, 0.01f, 0.01f, 1f, "c")))
        // Estimated geometry never enters the fused surface.
        engine.update(frame(GeometryPoint(0.05f, 0.01f, 0.01f, 1f, "x"), provenance = SpatialProvenance.ESTIMATED))
        engine.update(frame(GeometryPoint(0.05f, 0.01f, 0.01f, 1f, "c")))
        val snapshot = engine.update(frame(GeometryPoint(1.05f, 0f, 0f, 1f, "d")))

        assertEquals(listOf("0:0:0", "10:0:0"), snapshot.cells.map { it.id })
        val good = snapshot.cells[0]
        // The x value is the mean of the three observed points: (0.01 + 0.03 + 0.05) / 3 = 0.03.
        // Sources are a set, so "c" counted twice appears once.
        assertEquals(0.03f, good.x, 1e-6f)
        assertEquals(3, good.observationCount)
        assertEquals(setOf("a", "c"), good.sources)
        assertEquals(SurfaceCellState.GOOD, good.state)
        assertEquals(1, snapshot.goodCellCount)
        // (1·1.0 + 1/3·1.0) / 2 cells = 66 %.
        assertEquals(66, snapshot.observedSurfaceQualityPercent)
        // A null update adds nothing but still returns a snapshot; cell 10:0:0 has a single
        // observation and reads WEAK.
        assertEquals(SurfaceCellState.WEAK, engine.update(null).cells[1].state)
    }

    @Test
    fun residualGateRejectsOffSurfaceObservationsAndHoldsNoisyFrames() {
        // A candidate at the origin with a +Z normal, so an observation's residual is its z
        // offset.
        val plane = SurfaceAssociation.Candidate(0, 0, 0, 0f, 0f, 0f, 0f, 0f, 1f, hasNormal = true)
        fun accepts(z: Float, stability: MeshStabilityState = MeshStabilityState.PROVISIONAL, candidate: SurfaceAssociation.Candidate = plane) =
            FusionResidualGate.acceptsObservation(0.012f, 0.3f, 0f, z, candidate, protectStable = true, candidateStability = stability)
        // 0.012 and 0.015 m pass for a provisional candidate, 0.015 m fails once the candidate is
        // STABLE with protectStable set, 0.02 m and NaN fail, and a candidate without a normal
        // accepts even 1 m.
        assertTrue(accepts(0.012f))
        assertTrue(accepts(0.015f))
        assertFalse(accepts(0.015f, MeshStabilityState.STABLE))
        assertFalse(accepts(0.02f))
        assertFalse(accepts(Float.NaN))
        assertTrue(accepts(1f, candidate = plane.copy(hasNormal = false)))

        // The cut lies between 8 and 9 noisy samples out of 20, and an empty frame never stays
        // provisional.
        assertTrue(FusionResidualGate.frameShouldStayProvisional(20, 9))
        assertFalse(FusionResidualGate.frameShouldStayProvisional(20, 8))
        assertFalse(FusionResidualGate.frameShouldStayProvisional(0, 0))

        // Association needs the position inside the residual radius and, with normals on both sides, agreeing normals.
        val policy = SurfaceAssociationPolicy(maxPositionResidualMeters = 0.05f, minNormalDot = 0.9f)
        // The offset (0.03, 0, 0.03) is about 0.042 m from the candidate, inside 0.05 m, and
        // passes; the same offset with a flipped normal (dot −1) fails; (0.04, 0, 0.04), about
        // 0.057 m away, fails even with no normal.
        assertTrue(SurfaceAssociation.matches(policy, 0.03f, 0f, 0.03f, 0f, 0f, 1f, true, plane))
        assertFalse(SurfaceAssociation.matches(policy, 0.03f, 0f, 0.03f, 0f, 0f, -1f, true, plane))
        assertFalse(SurfaceAssociation.matches(policy, 0.04f, 0f, 0.04f, 0f, 0f, 1f, false, plane))
    }
}
