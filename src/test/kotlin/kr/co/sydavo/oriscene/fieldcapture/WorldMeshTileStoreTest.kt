/*
 * Tests for WorldMeshTileStore's per-session tile files: the path layout, round-tripping a tile
 * payload, CRC checking with fallback to a .prev copy, and choosing between loading only nearby
 * tiles or all of them. Payloads carry one vertex and one triangle.
 */
package kr.co.sydavo.oriscene.fieldcapture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class WorldMeshTileStoreTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * The vertex x depends on coord.x, and observations vary the content, so payloads for
     * different tiles or writes compare unequal.
     */
    private fun payload(coord: WorldMeshTileCoord, observations: Int) = WorldMeshTilePayload(
        coord = coord,
        voxelSizeMeters = 0.005f,
        vertices = listOf(
            WorldMeshTileVertex(1, -2, 3, 8.1f * coord.x + 0.1f, -0.2f, 0.3f, observations, 42L,
                0f, 0f, 1f, true, 0.8f, 0.0001f, MeshStabilityState.STABLE),
        ),
        triangles = listOf(
            WorldMeshTileTriangle(1, -2, 3, 2, -2, 3, 1, -1, 3, 41L, 4, 0f, 0f, 1f,
                MeshStabilityState.RECONSTRUCTION_ELIGIBLE,
                TriangleQualityEvidence(3, 2, 2, 2, 2, 0.7f, 0.004f)),
        ),
    )

    @Test
    fun tileRoundTripsAndACorruptTileFallsBackToItsPreviousVersion() {
        val dir = folder.root
        val coord = WorldMeshTileCoord(1, -2, 0)
        val first = payload(coord, observations = 2)
        val file = WorldMeshTileStore.writeTile(dir, "s/1", first, epoch = 2)
        // The slash in "s/1" becomes an underscore, the epoch is zero-padded to three digits, and
        // the tile coordinates make up the file name.
        assertEquals("world-mesh/s_1/epoch-002/tile_1_-2_0.owmt", file.relativeTo(dir).path)
        assertEquals(first, WorldMeshTileStore.readTile(dir, "s/1", coord, epoch = 2))

        // The second write keeps the first as .prev; a flipped byte fails the CRC and .prev is read.
        WorldMeshTileStore.writeTile(dir, "s/1", payload(coord, observations = 5), epoch = 2)
        val bytes = file.readBytes()
        // Flipping one bit of byte 40 corrupts the newer tile, so reading that file alone throws
        // the CRC error.
        bytes[40] = (bytes[40].toInt() xor 0x01).toByte()
        file.writeBytes(bytes)
        val crcError = runCatching { WorldMeshTileStore.readTileFile(file) }.exceptionOrNull()
        assertTrue(crcError?.message.orEmpty().startsWith("CRC32 mismatch"))
        // readTile falls back to the .prev copy, which still holds the first payload.
        assertEquals(first, WorldMeshTileStore.readTile(dir, "s/1", coord, epoch = 2))

        // A truncated tile with no .prev behind it reads as missing.
        val other = WorldMeshTileStore.writeTile(dir, "s/1", payload(WorldMeshTileCoord(0, 0, 0), 1), epoch = 2)
        // This tile was written once, so it has no .prev; after truncation to 30 bytes it reads as
        // null.
        other.writeBytes(other.readBytes().copyOf(30))
        assertNull(WorldMeshTileStore.readTile(dir, "s/1", WorldMeshTileCoord(0, 0, 0), epoch = 2))
    }

    @Test
    fun largeSessionsLoadOnlyTheTilesAroundTheCentre() {
        val dir = folder.root
        // Three tiles exceed smallSessionTileLimit = 2, so a usable centre restricts loading to
        // nearby tiles.
        listOf(0, 1, 5).forEach { x -> WorldMeshTileStore.writeTile(dir, "s", payload(WorldMeshTileCoord(x, 0, 0), 1)) }
        fun load(cx: Float?) = WorldMeshTileStore.loadNearbyOrAll(dir, "s", cx, 1f, 1f, smallSessionTileLimit = 2)
            .map { it.coord.x }.sorted()
        assertEquals(listOf(0, 1), load(12f))
        // No centre, or a centre with no stored tile nearby, loads every tile.
        assertEquals(listOf(0, 1, 5), load(null))
        assertEquals(listOf(0, 1, 5), load(200f))
    }
}
