/*
 * Keeps a world mesh accumulator in step with per-session tile files under filesDir.
 * maybePeriodicCheckpoint writes dirty tiles through WorldMeshTileStore on a timer or under memory
 * pressure, then maybeUnloadDistant stores and drops tiles outside a radius around the last camera
 * pose once the vertex count reaches the soft limit. maybeReload asks the relocalizer for an
 * alignment and, only when aligned, loads stored tiles, transforms them into the current frame and
 * imports them. Shared state is the session id, the last camera pose and a per-session reload
 * gate; unloading waits for updateCameraPose, and every write and load carries the epoch from
 * worldFrameEpochProvider.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.os.SystemClock
import android.util.Log
import java.io.File

/** Checkpoints, evicts and reloads world mesh tiles for the active capture session. */
internal class WorldMeshSessionController(
    private val filesDir: File,
    private val worldMesh: WorldMeshAccumulator,
    private val relocalizer: WorldRelocalizer = RtkCoarseTileRelocalizer(),
    private val checkpointIntervalMs: Long = 5000L,
    private val ramSoftVertexLimit: Int = 40000,
    private val residentTileRadius: Int = 1,
    private val worldFrameEpochProvider: () -> Int = { 0 },
    private val onAlignedRelocalization: (() -> Unit)? = null
) {
    // Null means no session, and every persisting or reloading method then returns early;
    // @Volatile makes a new id visible to other threads.
    @Volatile private var sessionId: String? = null
    // Set only after a successful checkpoint; starting at 0, the first periodic call with a clock
    // at or past checkpointIntervalMs is due.
    private var lastCheckpointElapsedMs: Long = 0L
    // Reset whenever the session id actually changes or clearReloadGate runs.
    private var reloadAttemptedForSession: String? = null

    // NaN until updateCameraPose runs, which keeps maybeUnloadDistant idle and gives maybeReload a
    // null center.
    private var lastCameraTx: Float = Float.NaN
    private var lastCameraTy: Float = Float.NaN
    private var lastCameraTz: Float = Float.NaN

    fun setSessionId(id: String?) {
        // A blank id clears the session, and repeating the current id leaves the reload gate
        // untouched.
        val normalized = id?.takeIf { it.isNotBlank() }
        if (sessionId == normalized) return
        sessionId = normalized
        reloadAttemptedForSession = null
    }

    fun sessionId(): String? = sessionId

    fun updateCameraPose(tx: Float, ty: Float, tz: Float) {
        lastCameraTx = tx
        lastCameraTy = ty
        lastCameraTz = tz
    }

    // Returns false only when the write throws.
    fun persistEvicted(payloads: List<WorldMeshTilePayload>): Boolean {
        // With no session this still reports success, so maybeUnloadDistant goes on to unload.
        val id = sessionId ?: return true
        if (payloads.isEmpty()) return true
        return try {
            val epoch = worldFrameEpochProvider()
            val written = WorldMeshTileStore.writeTiles(filesDir, id, payloads, epoch)
            logInfo(
                "ORISCENE_MESH action=TILE_EVICT_CHECKPOINT sessionId=$id epoch=$epoch tiles=$written"
            )
            true
        } catch (e: Exception) {
            logError("ORISCENE_MESH action=TILE_EVICT_CHECKPOINT_FAILED", e)
            false
        }
    }

    fun checkpoint(reason: String, dirtyOnly: Boolean = false): Int {
        val id = sessionId ?: return 0
        val payloads = worldMesh.exportTiles(dirtyOnly)
        if (payloads.isEmpty()) return 0
        return try {
            val epoch = worldFrameEpochProvider()
            val written = WorldMeshTileStore.writeTiles(filesDir, id, payloads, epoch)
            // Runs only after the write returns; if it throws, tiles stay dirty and the timer is
            // not reset, so the next periodic call tries again.
            worldMesh.markClean()
            lastCheckpointElapsedMs = SystemClock.elapsedRealtime()
            logInfo(
                "ORISCENE_MESH action=TILE_CHECKPOINT reason=$reason sessionId=$id epoch=$epoch tiles=$written"
            )
            written
        } catch (e: Exception) {
            logError("ORISCENE_MESH action=TILE_CHECKPOINT_FAILED reason=$reason", e)
            0
        }
    }

    fun maybePeriodicCheckpoint(nowElapsedMs: Long = SystemClock.elapsedRealtime()): Int {
        if (sessionId == null) return 0
        // Example: interval 5000, last 10000, now 12000 is not due, so the call goes on only with
        // dirty tiles and at least ramSoftVertexLimit vertices, e.g. 3 dirty and 45000 vertices.
        val due = nowElapsedMs - lastCheckpointElapsedMs >= checkpointIntervalMs
        if (!due && worldMesh.dirtyTileCount() <= 0) return 0
        if (!due && worldMesh.vertexCount() < ramSoftVertexLimit) return 0

        var written = 0
        // A due call with no dirty tiles skips the write and leaves the timer unchanged, so later
        // calls stay due.
        if (worldMesh.dirtyTileCount() > 0) {
            written = checkpoint("PERIODIC", dirtyOnly = true)
        }
        // Runs even when the checkpoint failed, since unloading stores its own evicted tiles.
        maybeUnloadDistant()
        return written
    }

    fun maybeUnloadDistant(): Int {
        // Only tx is checked, as updateCameraPose sets all three together.
        if (!lastCameraTx.isFinite()) return 0
        if (worldMesh.vertexCount() < ramSoftVertexLimit) return 0
        // Resident tiles are keyed in anchor-local coordinates, so the camera is taken there first.
        val local = worldMesh.worldPointToLocal(lastCameraTx, lastCameraTy, lastCameraTz) ?: return 0
        val center = WorldMeshTileStore.tileCoord(local[0], local[1], local[2], WorldMeshTileStore.DEFAULT_TILE_SIZE_METERS)
        val keep = WorldMeshTileStore.nearbyCoords(center, residentTileRadius)
        // Save tiles outside the resident radius before dropping them from memory.
        val toPersist = worldMesh.exportTiles(worldMesh.residentTileCoords() - keep)
        // A failed store returns 0 with nothing unloaded.
        if (toPersist.isNotEmpty() && !persistEvicted(toPersist)) return 0
        // Runs after the persist step above, so distant tiles are handed to the store before they
        // leave memory; when the store refuses them, they stay.
        val unloaded = worldMesh.unloadTilesExcept(keep)
        if (unloaded.isNotEmpty()) {
            logInfo("ORISCENE_MESH action=TILE_UNLOAD_DISTANT unloaded=${unloaded.size}")
        }
        return unloaded.size
    }

    fun maybeReload(reason: String): LiveDepthMeshSnapshot? {
        val id = sessionId ?: return null
        // An empty mesh lets the same session retry on every call.
        if (reloadAttemptedForSession == id && worldMesh.vertexCount() > 0) return null
        // Set before estimating, so a failed or non-aligned attempt is not repeated while the mesh
        // holds vertices.
        reloadAttemptedForSession = id

        when (val result = relocalizer.estimate(id, RelocalizationPoseHint(lastCameraTx, lastCameraTy, lastCameraTz))) {
            is RelocalizationResult.Aligned -> {
                logInfo("ORISCENE_MESH action=RELOCALIZE_ALIGNED reason=$reason method=${result.method}")
                return try {
                    val epoch = worldFrameEpochProvider()
                    // Non-finite coordinates are passed as a null center.
                    val tx = lastCameraTx.takeIf { it.isFinite() }
                    val ty = lastCameraTy.takeIf { it.isFinite() }
                    val tz = lastCameraTz.takeIf { it.isFinite() }
                    val payloads = WorldMeshTileStore.loadNearbyOrAll(
                        filesDir = filesDir,
                        sessionId = id,
                        centerX = tx,
                        centerY = ty,
                        centerZ = tz,
                        epoch = epoch
                    )
                    if (payloads.isEmpty()) {
                        logInfo("ORISCENE_MESH action=TILE_RELOAD reason=$reason sessionId=$id epoch=$epoch tiles=0")
                        null
                    } else {
                        val transformed = transformTilePayloadsToCurrent(
                            payloads,
                            result.matrixColumnMajor4x4,
                            worldMesh.currentVoxelSizeMeters()
                        )
                        // Unsaved live edits keep every tile dirty, so merged tiles are stored too.
                        val hadUnsavedTiles = worldMesh.dirtyTileCount() > 0
                        worldMesh.importTiles(transformed)
                        // Without prior dirty tiles, imported tiles are marked clean so the next
                        // checkpoint does not rewrite them.
                        if (!hadUnsavedTiles) worldMesh.markClean()
                        // Called after import, before the snapshot is built.
                        onAlignedRelocalization?.invoke()
                        worldMesh.snapshot(true).also {
                            logInfo(
                                "ORISCENE_MESH action=TILE_RELOAD reason=$reason sessionId=$id epoch=$epoch tiles=${transformed.size} vertices=${it.vertexCount}"
                            )
                        }
                    }
                } catch (e: Exception) {
                    logError("ORISCENE_MESH action=TILE_RELOAD_FAILED reason=$reason", e)
                    null
                }
            }

            is RelocalizationResult.CoarseTileOnly -> {
                // Coarse and unavailable results only log, fall through to null and keep the gate
                // set.
                logInfo(
                    "ORISCENE_MESH action=RELOCALIZE_COARSE_TILE tile=${result.tile.x},${result.tile.y},${result.tile.z} note=no_import"
                )
            }

            is RelocalizationResult.Unavailable -> {
                logInfo("ORISCENE_MESH action=RELOCALIZE_UNAVAILABLE reason=${result.reason} note=no_import")
            }
        }
        return null
    }

    // Lets the next maybeReload run again for the same session.
    fun clearReloadGate() {
        reloadAttemptedForSession = null
    }

    private fun logInfo(message: String) {
        // Any Throwable from Log is swallowed so logging never breaks a mesh operation.
        try {
            Log.i(TAG, message)
        } catch (_: Throwable) {
        }
    }

    private fun logError(message: String, error: Exception) {
        try {
            Log.e(TAG, message, error)
        } catch (_: Throwable) {
        }
    }

    companion object {
        private const val TAG = "ORISCENE_MESH"
    }
}
