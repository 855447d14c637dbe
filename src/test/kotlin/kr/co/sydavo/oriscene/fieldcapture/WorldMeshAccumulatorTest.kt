/*
 * Tests for WorldMeshAccumulator: how repeated depth-mesh frames turn triangles stable and then
 * reconstruction-eligible, the colours and dash patterns of the guide wires, the eligibility
 * evidence rules, and how WorldMeshSessionController saves distant tiles, unloads them, and
 * reloads them into a new accumulator. Every mesh is built from the same two-triangle quad, added
 * several times.
 */
package kr.co.sydavo.oriscene.fieldcapture

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class WorldMeshAccumulatorTest {
    @get:Rule val folder = TemporaryFolder()

    // A 10 cm quad of two triangles, 1 m ahead of the world point (ox, 0, 0).
    private fun quad(ox: Float = 0f) = LiveDepthMeshFrame(
        positions = floatArrayOf(ox, 0f, -1f, ox + 0.1f, 0f, -1f, ox, 0.1f, -1f, ox + 0.1f, 0.1f, -1f),
        triangleIndices = shortArrayOf(0, 1, 2, 1, 3, 2),
        rejectedLinePositions = FloatArray(0),
        acceptedTriangleCount = 2,
        rejectedTriangleCount = 0,
    )
    /**
     * A frame with no geometry, used as a gap between views of the quad.
     */
    private val empty = LiveDepthMeshFrame(FloatArray(0), ShortArray(0), FloatArray(0), 0, 0)

    /**
     * Only stable triangles produce wires. Each wire vertex is 7 floats: x, y, z, r, g, b, a.
     */
    private fun guideWires(mesh: WorldMeshAccumulator) = mesh.displayGuideSnapshot(stableOnly = true).wireframeLineVertices

    @Test
    fun repeatedObservationsTurnStableThenEligibleFromASecondViewpoint() {
        val mesh = WorldMeshAccumulator()
        // Repeats of the quad merge into the same 4 vertices; its triangles turn stable only on
        // the third add.
        mesh.add(quad())
        mesh.add(quad())
        assertEquals(0, mesh.stableTriangleCount())
        assertEquals(0, guideWires(mesh).size)
        mesh.add(quad())
        assertEquals(4, mesh.vertexCount())
        assertEquals(2, mesh.stableTriangleCount())
        // Stable without a second viewpoint is INSUFFICIENT: dashed wires, two dashes per edge.
        val dashed = guideWires(mesh)
        // Edges are counted per triangle, so the shared edge is drawn twice: 2 triangles × 3 edges
        // × 2 dashes × 2 ends × 7 floats = 168.
        assertEquals(2 * 3 * 4 * 7, dashed.size)
        // Floats 3 to 6 are the first wire vertex's RGBA.
        assertArrayEquals(INSUFFICIENT_WIRE_COLOR, dashed.copyOfRange(3, 7), 0f)

        // After a gap frame the quad counts as a new viewpoint and becomes reconstruction eligible.
        mesh.add(empty)
        val snapshot = mesh.add(quad())
        assertEquals(2, snapshot.triangleCount)
        assertEquals(100.0, snapshot.stableSurfacePercent, 0.0)
        assertTrue(snapshot.preferIncrementalGpu && snapshot.dirtyGpuTiles.isNotEmpty())
        val solid = guideWires(mesh)
        // Solid wires have one segment per edge: 2 × 3 × 2 ends × 7 floats = 84.
        assertEquals(2 * 3 * 2 * 7, solid.size)
        assertArrayEquals(ELIGIBLE_WIRE_COLOR, solid.copyOfRange(3, 7), 0f)
    }

    @Test
    fun eligibilityNeedsEveryThresholdAndPromotionIsOneWay() {
        val policy = ReconstructionEligiblePolicy()
        var evidence = TriangleQualityEvidence()
        // The weakest corner sets the depth confidence: 0.3 fails the 0.45 minimum.
        evidence = ReconstructionEligible.evidenceFromVertices(evidence, 0.9f, 0.6f, 0.3f, 0.001f, true)
        assertEquals(0, evidence.goodFocusObservations)
        // Two more confident observations without focus are still not enough. Only the later one
        // with focus makes the evidence eligible.
        repeat(2) { evidence = ReconstructionEligible.evidenceFromVertices(evidence, 0.9f, 0.9f, 0.9f, 0.001f, false) }
        assertFalse(ReconstructionEligible.isEligible(evidence, policy))
        evidence = ReconstructionEligible.evidenceFromVertices(evidence, 0.9f, 0.9f, 0.9f, 0.001f, true)
        assertTrue(ReconstructionEligible.isEligible(evidence, policy))
        // Raising the residual alone to 0.021 m revokes eligibility.
        assertFalse(ReconstructionEligible.isEligible(evidence.copy(residualMeters = 0.021f), policy))

        val eligible = MeshStabilityState.RECONSTRUCTION_ELIGIBLE
        // Promotion works from STABLE but not from PROVISIONAL, and an already eligible state
        // stays eligible even with empty evidence.
        assertEquals(eligible, ReconstructionEligible.tryPromote(MeshStabilityState.STABLE, evidence))
        assertEquals(MeshStabilityState.PROVISIONAL, ReconstructionEligible.tryPromote(MeshStabilityState.PROVISIONAL, evidence))
        assertEquals(eligible, ReconstructionEligible.tryPromote(eligible, TriangleQualityEvidence()))
        assertEquals(ReconstructionDisplayClass.MISSING, ReconstructionEligible.displayClass(MeshStabilityState.PROVISIONAL, evidence))
        assertFalse(ReconstructionEligible.displayStyle(ReconstructionDisplayClass.MISSING).emitWire)
    }

    @Test
    fun tilesSavedFromOneSessionReloadIntoAnotherAndDistantTilesAreUnloaded() {
        val dir = folder.root
        val mesh = WorldMeshAccumulator()
        // The mesh sits 100 m from the world origin, so its anchor is far from identity.
        repeat(3) { mesh.add(quad(100f)) }
        // A soft limit of one vertex puts the 4-vertex mesh over the limit, so distance alone
        // decides what is unloaded.
        val controller = WorldMeshSessionController(dir, mesh, ramSoftVertexLimit = 1)
        controller.setSessionId("session-1")
        fun worldVertices(m: WorldMeshAccumulator) = m.exportTiles(dirtyOnly = false).flatMap { it.vertices }.map { listOf(it.x, it.y, it.z) }.toSet()
        val saved = worldVertices(mesh)

        // The camera beside the mesh keeps its tile resident; 50 m away the tile is saved and unloaded.
        controller.updateCameraPose(100f, 0f, 0f)
        // A camera next to the tile keeps it resident; 50 m away, the tile is saved and dropped
        // from memory.
        assertEquals(0, controller.maybeUnloadDistant())
        assertEquals(4, mesh.vertexCount())
        controller.updateCameraPose(150f, 0f, 0f)
        assertEquals(1, controller.maybeUnloadDistant())
        assertEquals(0, mesh.vertexCount())

        val restored = WorldMeshAccumulator()
        restored.importTiles(WorldMeshTileStore.loadAllTiles(dir, "session-1"))
        assertEquals(4, restored.vertexCount())
        assertEquals(2, restored.stableTriangleCount())
        // Reloaded vertices must match the saved world positions exactly, despite the mesh's
        // distant anchor.
        assertEquals(saved, worldVertices(restored))
    }

    @Test
    fun distantTilesStayInMemoryWhenTheirSaveFails() {
        val mesh = WorldMeshAccumulator()
        repeat(3) { mesh.add(quad(100f)) }
        // A plain file where the tile folder should go makes every tile write throw.
        val controller = WorldMeshSessionController(folder.newFile("not-a-folder"), mesh, ramSoftVertexLimit = 1)
        controller.setSessionId("session-1")
        controller.updateCameraPose(150f, 0f, 0f)
        // The save throws, so nothing is unloaded and all 4 vertices remain.
        assertEquals(0, controller.maybeUnloadDistant())
        assertEquals(4, mesh.vertexCount())
    }
}
