/*
 * Fuses per-frame depth meshes and loose point observations into a persistent voxel-keyed mesh.
 * Each epoch has its own submap, and positions are stored in anchor-local coordinates so a submap
 * can be re-anchored to the world. add and addObservedPoints take the lock, associate each
 * incoming position with a nearby accumulated vertex or create one in its voxel, and hold back
 * changes to STABLE vertices until the whole frame passes a residual gate; add also upserts
 * triangles, and both then prune by age and caps and freeze a copy of the state. Snapshot and GPU
 * tile data are built from that frozen copy outside the lock, and evicted tiles go to the hook
 * after the lock is released. Changes mark their tile in two dirty sets, one cleared by markClean
 * and one drained when a snapshot consumes GPU dirtiness, while exportTiles, importTiles and
 * unloadTilesExcept move tile payloads in world coordinates.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * All mutable state lives in MeshSubmap instances and the private fields below, and every public
 * method that reads or changes it synchronizes on mutex. The constructor's stableObservationCount
 * feeds only the stablePercent figure in snapshots; vertex and triangle promotion read
 * associationPolicy.stableObservationCount instead. With the default 0.005 m voxel, one step of a
 * voxel index is 5 mm along an axis.
 */
internal class WorldMeshAccumulator(
    private val voxelSizeMeters: Float = 0.005f,
    /** stablePercent 집계에서 이 관측 횟수 이상인 정점을 안정으로 센다. */
    private val stableObservationCount: Int = 3,
    /** 누적 정점 상한 — 넘으면 prune에서 잘라낸다. */
    private val maximumVertices: Int = 50_000,
    /** 누적 삼각형 상한 — 넘으면 prune에서 잘라낸다. */
    private val maximumTriangles: Int = 100_000,
    /** 이 프레임 수보다 오래 관측되지 않은 정점/삼각형은 누적에서 제거. Long.MAX_VALUE면 비활성. */
    private val staleFrameWindow: Long = Long.MAX_VALUE,
    /** 타일 크기 — 상태 소유권·GPU dirty·eviction 단위. */
    private val tileSizeMeters: Float = WorldMeshTileStore.DEFAULT_TILE_SIZE_METERS,
    /** 정점·삼각형 연관 판정 정책(SurfaceAssociation). */
    private val associationPolicy: SurfaceAssociationPolicy = SurfaceAssociationPolicy.DEFAULT,
    /**
     * eviction·cap으로 빠지는 타일 payload를 넘겨받는 훅.
     * null(기본)이면 메모리에서만 제거한다.
     */
    private val onTilesEvicted: ((List<WorldMeshTilePayload>) -> Unit)? = null,
) {
    /**
     * Single lock object guarding submaps and every field below; the private helpers that take a
     * MeshSubmap assume the caller already holds it.
     */
    private val mutex = Any()
    /**
     * Submaps keyed by epoch. Switching epochs keeps the old entries, so returning to an epoch
     * resumes its mesh; only reset drops them.
     */
    private val submaps = mutableMapOf<Int, MeshSubmap>()
    private var activeEpoch: Int = 0
    private var canonicalFusionAllowed: Boolean = true
    /**
     * Rejected-line positions from the latest add, in the anchor-local space of the submap active
     * then; freezeLocked copies them and rejectedLineVertices maps them to world with the frozen
     * anchor. addObservedPoints empties them.
     */
    private var latestRejectedLines: FloatArray = floatArrayOf()
    /**
     * This counter and the next hold totals from the most recent add or addObservedPoints call
     * only; each call overwrites them rather than adding to them.
     */
    private var lastResidualRejects: Int = 0
    private var lastAssociationAttempts: Int = 0
    private var triangleLodStride: Int = 1

    /**
     * Returns the submap for activeEpoch, creating an empty, unanchored one on first use; callers
     * must hold mutex because getOrPut changes the map.
     */
    private fun activeLocked(): MeshSubmap = submaps.getOrPut(activeEpoch) { MeshSubmap() }

    /** 누적된 정점/삼각형을 모두 비운다. */
    fun reset() = synchronized(mutex) {
        // Drops every epoch's submap, so the next access recreates epoch 0 without an anchor;
        // triangleLodStride is left as it is.
        submaps.clear()
        activeEpoch = 0
        latestRejectedLines = floatArrayOf()
        canonicalFusionAllowed = true
        lastResidualRejects = 0
        lastAssociationAttempts = 0
    }

    /** ReconstructionEligible 삼각형 중심(월드 m, 활성 submap). */
    fun eligibleWorldCentroids(): List<WorldPoint3> = synchronized(mutex) {
        val mesh = activeLocked()
        val out = mutableListOf<WorldPoint3>()
        val world = FloatArray(3)
        // Centroids are averaged in anchor-local space, then mapped to world with the submap
        // anchor through one reused scratch array. Triangles whose display class is not ELIGIBLE,
        // or that reference a vertex no longer present, are skipped, and output order follows
        // triangle insertion order.
        for (tri in mesh.triangles.values) {
            val display = ReconstructionEligible.displayClass(tri.stability, tri.qualityEvidence)
            if (display != ReconstructionDisplayClass.ELIGIBLE) continue
            val v0 = mesh.vertices[tri.first]
            val v1 = mesh.vertices[tri.second]
            val v2 = mesh.vertices[tri.third]
            if (v0 == null || v1 == null || v2 == null) continue
            val cx = (v0.x + v1.x + v2.x) / 3f
            val cy = (v0.y + v1.y + v2.y) / 3f
            val cz = (v0.z + v1.z + v2.z) / 3f
            AnchorLocalMath.localToWorld(mesh.anchorLocalToWorld, cx, cy, cz, world)
            out += WorldPoint3(world[0], world[1], world[2])
        }
        out
    }

    /**
     * Replaces the active submap's anchor and recomputes its inverse, falling back to an identity
     * world-to-local matrix if invertRigid reports failure. Exported and rendered positions are
     * local positions mapped through this matrix. So a first anchor, or a change of more than 1e-5
     * in any of the 16 elements, marks every resident tile dirty for both export and GPU.
     */
    fun setAnchorLocalToWorld(localToWorld: FloatArray) = synchronized(mutex) {
        // A matrix of any size other than 16 throws IllegalArgumentException before any state
        // changes.
        require(localToWorld.size == 16)
        val mesh = activeLocked()
        val changed = !mesh.hasAnchor || !matricesApproximatelyEqual(mesh.anchorLocalToWorld, localToWorld, 1e-5f)
        mesh.anchorLocalToWorld = AnchorLocalMath.copy(localToWorld)
        mesh.hasAnchor = true
        if (!AnchorLocalMath.invertRigid(mesh.anchorLocalToWorld, mesh.anchorWorldToLocal)) {
            mesh.anchorWorldToLocal = AnchorLocalMath.identity()
        }
        if (changed) {
            residentTileCoordsLocked(mesh).forEach { markTileDirty(mesh, it) }
        }
    }

    fun hasAnchor(): Boolean = synchronized(mutex) { activeLocked().hasAnchor }

    /**
     * Returns null while the active submap has no anchor or when worldToLocal reports failure;
     * otherwise a fresh three-element array in anchor-local metres.
     */
    fun worldPointToLocal(worldX: Float, worldY: Float, worldZ: Float): FloatArray? = synchronized(mutex) {
        val mesh = activeLocked()
        if (!mesh.hasAnchor) return null
        val local = FloatArray(3)
        if (!AnchorLocalMath.worldToLocal(
                mesh.anchorLocalToWorld,
                worldX,
                worldY,
                worldZ,
                mesh.anchorWorldToLocal,
                local,
            )
        ) {
            return null
        }
        return local
    }

    fun lastResidualRejects(): Int = synchronized(mutex) { lastResidualRejects }

    fun lastAssociationAttempts(): Int = synchronized(mutex) { lastAssociationAttempts }

    /**
     * Negative epochs are clamped, so -3 activates epoch 0; activeLocked is called so the submap
     * exists at once.
     */
    fun activateEpoch(epoch: Int) {
        synchronized(mutex) {
            activeEpoch = epoch.coerceAtLeast(0)
            activeLocked()
        }
    }

    fun activeEpoch(): Int = synchronized(mutex) { activeEpoch }

    /** false면 stable 커밋·승격을 보류한다. */
    fun setCanonicalFusionAllowed(allowed: Boolean) = synchronized(mutex) {
        // add, addObservedPoints, promoteEligibleVertices and maybePromoteTriangle read this under
        // the lock, so a change applies from the next call onward.
        canonicalFusionAllowed = allowed
    }

    fun canonicalFusionAllowed(): Boolean = synchronized(mutex) { canonicalFusionAllowed }

    /** LOD는 고정 — stride와 무관하게 전체 해상도를 유지한다. */
    fun setTriangleLodStride(stride: Int) = synchronized(mutex) {
        triangleLodStride = 1
    }

    /** 누적된 point cloud 점 개수. */
    fun vertexCount(): Int = synchronized(mutex) { activeLocked().vertices.size }

    /** 현재 누적된 삼각형 개수. */
    fun triangleCount(): Int = synchronized(mutex) { activeLocked().triangles.size }

    /**
     * Counts only triangles exactly in PROVISIONAL; triangles in any other state, such as
     * RECONSTRUCTION_ELIGIBLE, are left out here and, unless they are exactly STABLE, also from
     * stableTriangleCount.
     */
    fun provisionalTriangleCount(): Int = synchronized(mutex) {
        activeLocked().triangles.values.count { it.stability == MeshStabilityState.PROVISIONAL }
    }

    fun stableTriangleCount(): Int = synchronized(mutex) {
        activeLocked().triangles.values.count { it.stability == MeshStabilityState.STABLE }
    }

    fun currentVoxelSizeMeters(): Float = voxelSizeMeters

    /**
     * Export dirtiness: markTileDirty fills it, exportTiles(dirtyOnly = true) reads it without
     * clearing it, and markClean clears it.
     */
    fun dirtyTileCount(): Int = synchronized(mutex) { activeLocked().dirtyTiles.size }

    /** GPU 전송이 필요한 dirty 타일 수 — dirtyTileCount와 독립(export만 한 경우 영향 없음). */
    fun gpuDirtyTileCount(): Int = synchronized(mutex) { activeLocked().gpuDirtyTiles.size }

    /** export용 dirty 타일만 비우고 GPU dirty는 유지한다. */
    fun markClean() = synchronized(mutex) {
        activeLocked().dirtyTiles.clear()
    }

    /**
     * Clears GPU dirtiness and pending GPU removals together, so tiles evicted since the last
     * consuming snapshot will never be reported as removed.
     */
    fun markGpuClean() = synchronized(mutex) {
        val mesh = activeLocked()
        mesh.gpuDirtyTiles.clear()
        mesh.pendingGpuRemovals.clear()
    }

    /**
     * Marks a tile in both dirty sets. Taking it out of pendingGpuRemovals matters when a tile
     * emptied by pruning or unloading gains data again before the next consuming freeze; otherwise
     * that snapshot would list the tile as both updated and removed.
     */
    private fun markTileDirty(mesh: MeshSubmap, coord: WorldMeshTileCoord) {
        mesh.dirtyTiles += coord
        mesh.gpuDirtyTiles += coord
        mesh.pendingGpuRemovals.remove(coord)
    }

    fun add(
        frame: LiveDepthMeshFrame,
        allowCanonicalFusion: Boolean = true,
    ): LiveDepthMeshSnapshot {
        // Eviction payloads are collected inside the lock and handed to the hook only after the
        // lock is released, so the hook runs without mutex held.
        val pendingEvicted = mutableListOf<List<WorldMeshTilePayload>>()
        val frozen = synchronized(mutex) {
            val mesh = activeLocked()
            // frameNumber advances once per call and is the clock for lastSeenFrame, TTL pruning
            // and new-viewpoint checks.
            mesh.frameNumber += 1L
            // Only the first frame of a submap sets its anchor. Positions are converted to local
            // before any voxel key is computed, so keys and tile coordinates live in anchor-local
            // space.
            ensureAnchorFromWorldPositions(mesh, frame.positions)
            val localPositions = worldPositionsToLocal(mesh, frame.positions)
            val localRejectedLines = worldPositionsToLocal(mesh, frame.rejectedLinePositions)
            // One slot per complete xyz triple: 10 floats give 10 / 3 = 3 vertices and the
            // trailing float is ignored. A slot stays null when its position is non-finite or
            // fusion rejects it.
            val keysByIndex = arrayOfNulls<VoxelKey>(localPositions.size / POSITION_COMPONENTS)
            val frameNormals = Array(keysByIndex.size) { FloatArray(POSITION_COMPONENTS) }
            val frameNormalSeen = BooleanArray(keysByIndex.size)
            var frameAssociationAttempts = 0
            var frameResidualRejects = 0
            val frameStableCandidates = mutableListOf<VertexUpdateCandidate>()

            // First pass: add unnormalised face normals onto each corner vertex. Indices are read
            // as unsigned 16-bit values, so a stored short of -1 becomes 65535, and triangles with
            // any index past the vertex count are skipped.
            for (sourceIndex in 0 until frame.triangleIndices.size step 3) {
                val a = frame.triangleIndices[sourceIndex].toInt() and 0xffff
                val b = frame.triangleIndices[sourceIndex + 1].toInt() and 0xffff
                val c = frame.triangleIndices[sourceIndex + 2].toInt() and 0xffff
                if (a >= frameNormals.size || b >= frameNormals.size || c >= frameNormals.size) {
                    continue
                }
                val oa = a * POSITION_COMPONENTS
                val ob = b * POSITION_COMPONENTS
                val oc = c * POSITION_COMPONENTS
                val triangleNormal = SurfaceAssociation.triangleNormal(
                    localPositions[oa], localPositions[oa + 1], localPositions[oa + 2],
                    localPositions[ob], localPositions[ob + 1], localPositions[ob + 2],
                    localPositions[oc], localPositions[oc + 1], localPositions[oc + 2],
                )
                // Each corner receives the whole face normal, so a vertex shared by several
                // triangles ends up with their sum, which the next loop normalises.
                for (index in intArrayOf(a, b, c)) {
                    val normal = frameNormals[index]
                    normal[0] += triangleNormal[0]
                    normal[1] += triangleNormal[1]
                    normal[2] += triangleNormal[2]
                    frameNormalSeen[index] = true
                }
            }
            // Vertices referenced by no valid triangle keep the zero vector and are flagged as
            // having no normal, which is passed on as hasIncomingNormal false.
            for (index in frameNormals.indices) {
                if (!frameNormalSeen[index]) continue
                frameNormals[index] = SurfaceAssociation.normalizeOrZero(
                    frameNormals[index][0],
                    frameNormals[index][1],
                    frameNormals[index][2],
                )
            }

            // Keys claimed earlier in this frame are excluded from the neighbourhood search, so
            // two frame vertices do not merge into one accumulated vertex by association. The
            // voxel-key fallback in associateOrCreateVertex does not check this set, so two
            // positions in the same voxel can still share a key, and the distinct-key check in the
            // second pass drops any triangle that collapses that way.
            val frameClaimedKeys = mutableSetOf<VoxelKey>()
            for (index in keysByIndex.indices) {
                val positionIndex = index * POSITION_COMPONENTS
                val x = localPositions[positionIndex]
                val y = localPositions[positionIndex + 1]
                val z = localPositions[positionIndex + 2]
                if (!x.isFinite() || !y.isFinite() || !z.isFinite()) continue
                val normal = frameNormals[index]
                // A missing confidence array or index defaults to full confidence 1, and values
                // are clamped to [0, 1]. A vertex is a provisional observation only when the flag
                // array exists and holds true at that index.
                val observationConfidence = frame.vertexConfidence?.getOrNull(index)?.coerceIn(0f, 1f) ?: 1f
                val observationProvisional = frame.vertexProvisional?.getOrNull(index) == true
                // deferStableMutation = true leaves STABLE vertices untouched here; their updates
                // come back as candidates and are applied only if the whole frame passes the gate
                // below.
                val fuseResult = associateOrCreateVertex(
                    mesh,
                    x,
                    y,
                    z,
                    normal[0],
                    normal[1],
                    normal[2],
                    frameNormalSeen[index],
                    observationConfidence,
                    observationProvisional,
                    excludeKeys = frameClaimedKeys,
                    deferStableMutation = true,
                )
                frameAssociationAttempts += fuseResult.associationAttempt
                frameResidualRejects += fuseResult.residualReject
                // Only accepted vertices get a key and claim it. A residual-rejected vertex leaves
                // its slot null, which later drops every triangle that uses it.
                fuseResult.key?.let {
                    keysByIndex[index] = it
                    frameClaimedKeys += it
                    fuseResult.stableCandidate?.let { candidate ->
                        frameStableCandidates += candidate
                    }
                }
            }
            lastAssociationAttempts = frameAssociationAttempts
            lastResidualRejects = frameResidualRejects
            // The frame-level decision uses this frame's totals of association attempts and
            // residual rejects, not any single vertex.
            val framePassesResidualGate = !FusionResidualGate.frameShouldStayProvisional(
                frameAssociationAttempts,
                frameResidualRejects,
            )
            // Canonical changes need all three: the caller's flag, the accumulator-wide flag and
            // the residual gate. When any is false the stable candidates are discarded, so a
            // rejected frame leaves every STABLE vertex as it was, while provisional vertices keep
            // the updates already applied in the loop above.
            val canCommitCanonical = allowCanonicalFusion && canonicalFusionAllowed && framePassesResidualGate
            if (canCommitCanonical) {
                frameStableCandidates.forEach { commitStableVertexCandidate(mesh, it) }
                // Vertex promotion runs before the triangle pass so vertexIsProvisional and
                // maybePromoteTriangle see this frame's promotions.
                promoteEligibleVertices(mesh, frameClaimedKeys)
            }

            // Second pass over the same index triples. getOrNull covers out-of-range indices and
            // null slots, and triangles whose corners resolve to fewer than three distinct keys
            // are dropped.
            for (sourceIndex in 0 until frame.triangleIndices.size step 3) {
                val a = frame.triangleIndices[sourceIndex].toInt() and 0xffff
                val b = frame.triangleIndices[sourceIndex + 1].toInt() and 0xffff
                val c = frame.triangleIndices[sourceIndex + 2].toInt() and 0xffff
                val keyA = keysByIndex.getOrNull(a) ?: continue
                val keyB = keysByIndex.getOrNull(b) ?: continue
                val keyC = keysByIndex.getOrNull(c) ?: continue
                if (keyA == keyB || keyB == keyC || keyA == keyC) continue
                // A triangle may not promote if any corner was flagged provisional in the frame,
                // or if the accumulated vertex is PROVISIONAL or below 0.35 confidence. It is
                // still upserted, so its observation count and quality evidence keep growing.
                val triangleIsProvisional = frame.vertexProvisional?.getOrNull(a) == true ||
                    frame.vertexProvisional?.getOrNull(b) == true ||
                    frame.vertexProvisional?.getOrNull(c) == true ||
                    vertexIsProvisional(mesh, keyA) ||
                    vertexIsProvisional(mesh, keyB) ||
                    vertexIsProvisional(mesh, keyC)
                upsertTriangle(
                    mesh,
                    keyA,
                    keyB,
                    keyC,
                    allowStablePromotion = canCommitCanonical && !triangleIsProvisional,
                )
            }
            // Kept in local space and converted to world only when a consuming snapshot is built.
            latestRejectedLines = localRejectedLines
            // Pruning runs before freezing so the snapshot and GPU sets already reflect removed
            // vertices, triangles and tiles.
            pruneLocked(mesh, pendingEvicted)
            freezeLocked(mesh, consumeGpuDirty = true)
        }
        dispatchEvictions(pendingEvicted)
        return snapshotFromFrozen(frozen)
    }

    fun addObservedPoints(
        points: FloatArray,
        allowCanonicalFusion: Boolean = true,
    ): LiveDepthMeshSnapshot {
        // Points are packed as x, y, z, confidence; a length that is not a multiple of 4 throws
        // before any state changes.
        require(points.size % POINT_COMPONENTS == 0)
        val pendingEvicted = mutableListOf<List<WorldMeshTilePayload>>()
        val frozen = synchronized(mutex) {
            val mesh = activeLocked()
            mesh.frameNumber += 1L
            ensureAnchorFromWorldPoints(mesh, points)
            var frameAssociationAttempts = 0
            var frameResidualRejects = 0
            // Unlike add, no residual gate applies here: the counters are recorded, but candidates
            // commit whenever both flags allow. No triangles are touched and
            // promoteEligibleVertices is not called, so point input alone never promotes a vertex.
            val canCommitCanonical = allowCanonicalFusion && canonicalFusionAllowed
            val frameStableCandidates = mutableListOf<VertexUpdateCandidate>()
            for (index in 0..points.lastIndex step POINT_COMPONENTS) {
                val x = points[index]
                val y = points[index + 1]
                val z = points[index + 2]
                // Confidence is clamped before the finiteness check, but only x, y and z decide
                // whether the point is skipped.
                val confidence = points[index + 3].coerceIn(0f, 1f)
                if (!x.isFinite() || !y.isFinite() || !z.isFinite()) continue
                val local = FloatArray(3)
                if (!AnchorLocalMath.worldToLocal(
                        mesh.anchorLocalToWorld,
                        x,
                        y,
                        z,
                        mesh.anchorWorldToLocal,
                        local,
                    )
                ) {
                    continue
                }
                // Points below 0.35 confidence count as provisional only when the policy allows
                // it. That caps the fused vertex confidence at 0.34 and keeps their stable
                // candidates out of the commit list. Example: confidence 0.2 is provisional when
                // lowConfidenceProvisionalOk is true, and fuses like any other point when it is
                // false.
                val preferProvisional = associationPolicy.lowConfidenceProvisionalOk && confidence < 0.35f
                // No normal is passed and excludeKeys is null, so any number of points in one call
                // may fuse into the same accumulated vertex.
                val fuse = associateOrCreateVertex(
                    mesh,
                    local[0],
                    local[1],
                    local[2],
                    0f,
                    0f,
                    0f,
                    hasIncomingNormal = false,
                    confidence = confidence,
                    provisionalObservation = preferProvisional,
                    excludeKeys = null,
                    deferStableMutation = true,
                )
                frameAssociationAttempts += fuse.associationAttempt
                frameResidualRejects += fuse.residualReject
                if (canCommitCanonical && !preferProvisional) {
                    fuse.stableCandidate?.let { frameStableCandidates += it }
                }
            }
            if (canCommitCanonical) {
                frameStableCandidates.forEach { commitStableVertexCandidate(mesh, it) }
            }
            lastAssociationAttempts = frameAssociationAttempts
            lastResidualRejects = frameResidualRejects
            // Emptying this means a snapshot after point-only input draws no rejected lines left
            // from an earlier depth frame.
            latestRejectedLines = floatArrayOf()
            pruneLocked(mesh, pendingEvicted)
            freezeLocked(mesh, consumeGpuDirty = true)
        }
        dispatchEvictions(pendingEvicted)
        return snapshotFromFrozen(frozen)
    }

    /**
     * 표면 연관으로 기존 누적 정점에 연결하고, 연결 대상이 없으면 voxel key로 새 정점을 만든다.
     * STABLE 정점 갱신은 deferStableMutation이면 후보로만 돌려준다.
     */
    private fun associateOrCreateVertex(
        mesh: MeshSubmap,
        x: Float,
        y: Float,
        z: Float,
        normalX: Float,
        normalY: Float,
        normalZ: Float,
        hasIncomingNormal: Boolean,
        confidence: Float,
        provisionalObservation: Boolean,
        excludeKeys: Set<VoxelKey>?,
        deferStableMutation: Boolean,
    ): FuseResult {
        // Association is tried first. Only when no neighbour matches is the position's own voxel
        // used, and that voxel may still hold a vertex that failed the association test or was
        // excluded, which then receives the update anyway.
        val associated = findAssociatedVertex(
            mesh,
            x,
            y,
            z,
            normalX,
            normalY,
            normalZ,
            hasIncomingNormal,
            excludeKeys,
        )
        if (associated != null) {
            val prior = mesh.vertices[associated] ?: return FuseResult(associated, 1, 0)
            val fusionCandidate = SurfaceAssociation.Candidate(
                associated.x,
                associated.y,
                associated.z,
                prior.x,
                prior.y,
                prior.z,
                prior.normalX,
                prior.normalY,
                prior.normalZ,
                prior.hasNormal,
            )
            // Even a matched neighbour must pass the point-to-plane residual check against its
            // current position and normal, judged with the vertex's stability; a failure creates
            // nothing and reports one attempt and one reject.
            val accept = FusionResidualGate.acceptsObservation(
                associationPolicy.maxPointToPlaneResidualMeters,
                x,
                y,
                z,
                fusionCandidate,
                true,
                prior.stability,
            )
            if (!accept) {
                return FuseResult(null, associationAttempt = 1, residualReject = 1)
            }
            // STABLE vertices are never averaged here. The update is packaged as a candidate and
            // either committed at once or, when deferred, returned for the caller to commit after
            // its gate.
            if (prior.stability == MeshStabilityState.STABLE) {
                val candidate = VertexUpdateCandidate(
                    key = associated,
                    x = x,
                    y = y,
                    z = z,
                    nx = normalX,
                    ny = normalY,
                    nz = normalZ,
                    hasNormal = hasIncomingNormal,
                    confidence = confidence.coerceIn(0f, 1f),
                )
                if (!deferStableMutation) {
                    commitStableVertexCandidate(mesh, candidate)
                }
                return FuseResult(
                    associated,
                    1,
                    0,
                    stableCandidate = if (deferStableMutation) candidate else null,
                )
            }
            applyProvisionalGeometryUpdate(
                mesh,
                prior,
                x,
                y,
                z,
                normalX,
                normalY,
                normalZ,
                hasIncomingNormal,
                confidence,
                provisionalObservation,
            )
            return FuseResult(associated, associationAttempt = 1, residualReject = 0)
        }

        // The fallback path reports zero association attempts, so new and same-voxel vertices
        // leave the frame's residual ratio unchanged.
        val key = voxelKey(x, y, z)
        val existing = mesh.vertices[key]
        if (existing == null) {
            // New vertices start PROVISIONAL with one observation and zero variance; without an
            // incoming normal the stored normal is zero and hasNormal is false.
            mesh.vertices[key] = AccumulatedVertex(
                x = x,
                y = y,
                z = z,
                observations = 1,
                lastSeenFrame = mesh.frameNumber,
                normalX = if (hasIncomingNormal) normalX else 0f,
                normalY = if (hasIncomingNormal) normalY else 0f,
                normalZ = if (hasIncomingNormal) normalZ else 0f,
                hasNormal = hasIncomingNormal,
                confidence = confidence.coerceIn(0f, 1f),
                positionVariance = 0f,
            )
            markTileDirty(mesh, tileCoordFor(x, y, z))
            return FuseResult(key, associationAttempt = 0, residualReject = 0)
        }
        if (existing.stability == MeshStabilityState.STABLE) {
            val candidate = VertexUpdateCandidate(
                key = key,
                x = x,
                y = y,
                z = z,
                nx = normalX,
                ny = normalY,
                nz = normalZ,
                hasNormal = hasIncomingNormal,
                confidence = confidence.coerceIn(0f, 1f),
            )
            if (!deferStableMutation) {
                commitStableVertexCandidate(mesh, candidate)
            }
            return FuseResult(key, associationAttempt = 0, residualReject = 0, stableCandidate = if (deferStableMutation) candidate else null)
        }
        applyProvisionalGeometryUpdate(
            mesh,
            existing,
            x,
            y,
            z,
            normalX,
            normalY,
            normalZ,
            hasIncomingNormal,
            confidence,
            provisionalObservation,
        )
        return FuseResult(key, associationAttempt = 0, residualReject = 0)
    }

    private fun applyProvisionalGeometryUpdate(
        mesh: MeshSubmap,
        existing: AccumulatedVertex,
        x: Float,
        y: Float,
        z: Float,
        normalX: Float,
        normalY: Float,
        normalZ: Float,
        hasIncomingNormal: Boolean,
        confidence: Float,
        provisionalObservation: Boolean,
    ) {
        // A running mean whose weight is capped at MAXIMUM_AVERAGE_WEIGHT. Up to 8 observations it
        // is an exact average; after that each sample moves the position by 1/8 of the gap.
        // Example: x = 0.10 with 3 observations and an incoming 0.14 gives (0.10 × 3 + 0.14) / 4 =
        // 0.11.
        val observations = (existing.observations + 1).coerceAtMost(MAXIMUM_AVERAGE_WEIGHT)
        val oldX = existing.x
        val oldY = existing.y
        val oldZ = existing.z
        existing.x = (oldX * (observations - 1) + x) / observations
        existing.y = (oldY * (observations - 1) + y) / observations
        existing.z = (oldZ * (observations - 1) + z) / observations
        // Variance uses the offset from the position before this update, averaged over the three
        // axes and blended with the same weight. Example: the 0.04 m jump above gives 0.0016 / 3 ≈
        // 5.3e-4 as the sample.
        val dx = x - oldX
        val dy = y - oldY
        val dz = z - oldZ
        val sampleVariance = (dx * dx + dy * dy + dz * dz) / 3f
        existing.positionVariance =
            (existing.positionVariance * (observations - 1) + sampleVariance) / observations
        // The stored unit normal is scaled by the prior weight before the incoming normal is
        // added, then renormalised; a zero result clears hasNormal.
        if (hasIncomingNormal) {
            val normal = SurfaceAssociation.normalizeOrZero(
                existing.normalX * (observations - 1) + normalX,
                existing.normalY * (observations - 1) + normalY,
                existing.normalZ * (observations - 1) + normalZ,
            )
            existing.normalX = normal[0]
            existing.normalY = normal[1]
            existing.normalZ = normal[2]
            existing.hasNormal = normal[0] != 0f || normal[1] != 0f || normal[2] != 0f
        }
        // Confidence is a fixed blend, 70% old and 30% new: 0.9 old and 0.5 new give 0.78.
        existing.confidence = (
            existing.confidence * 0.7f + confidence.coerceIn(0f, 1f) * 0.3f
            ).coerceIn(0f, 1f)
        // Capping at 0.34 puts the vertex just under the 0.35 threshold used by
        // vertexIsProvisional, promoteEligibleVertices and maybePromoteTriangle. One provisional
        // observation therefore blocks promotion until later observations raise the blend again.
        if (provisionalObservation) {
            existing.confidence = minOf(existing.confidence, 0.34f)
        }
        existing.observations = observations
        existing.lastSeenFrame = mesh.frameNumber
        // The tile is taken from the updated position, so a vertex that crosses a tile border
        // dirties only its new tile here.
        markTileDirty(mesh, tileCoordFor(existing.x, existing.y, existing.z))
    }

    private fun commitStableVertexCandidate(
        mesh: MeshSubmap,
        candidate: VertexUpdateCandidate,
    ) {
        // Drops the candidate if the vertex is gone or no longer STABLE. Several candidates for
        // the same key, as addObservedPoints can produce, are each applied in turn.
        val existing = mesh.vertices[candidate.key] ?: return
        if (existing.stability != MeshStabilityState.STABLE) return
        val observations = (existing.observations + 1).coerceAtMost(MAXIMUM_AVERAGE_WEIGHT)
        val previousWeight = observations - 1
        val oldX = existing.x
        val oldY = existing.y
        val oldZ = existing.z
        // Apply captured stable-frame evidence only after the completed frame passes the gate,
        // with the incoming sample weighted by half.
        val damp = 0.5f
        // Worked through: with observations already at 8, previousWeight is 7 and each coordinate
        // becomes (7.5 × old + 0.5 × new) / 8, an effective weight of 1/16 for the sample. With
        // old 0 and new 0.016 the result is 0.001, half the step the provisional path would take.
        existing.x = ((previousWeight + (1f - damp)) * oldX + candidate.x * damp) / (previousWeight + 1f)
        existing.y = ((previousWeight + (1f - damp)) * oldY + candidate.y * damp) / (previousWeight + 1f)
        existing.z = ((previousWeight + (1f - damp)) * oldZ + candidate.z * damp) / (previousWeight + 1f)
        val dx = candidate.x - oldX
        val dy = candidate.y - oldY
        val dz = candidate.z - oldZ
        val sampleVariance = (dx * dx + dy * dy + dz * dz) / 3f
        existing.positionVariance =
            (existing.positionVariance * previousWeight + sampleVariance) / observations
        // Normals blend at a fixed 85/15 whatever the observation count, unlike the weighted sum
        // used for provisional vertices.
        if (candidate.hasNormal) {
            val normal = SurfaceAssociation.normalizeOrZero(
                existing.normalX * 0.85f + candidate.nx * 0.15f,
                existing.normalY * 0.85f + candidate.ny * 0.15f,
                existing.normalZ * 0.85f + candidate.nz * 0.15f,
            )
            existing.normalX = normal[0]
            existing.normalY = normal[1]
            existing.normalZ = normal[2]
            existing.hasNormal = normal[0] != 0f || normal[1] != 0f || normal[2] != 0f
        }
        existing.confidence = (existing.confidence * 0.7f + candidate.confidence * 0.3f)
            .coerceIn(0f, 1f)
        existing.observations = observations
        existing.lastSeenFrame = mesh.frameNumber
        markTileDirty(mesh, tileCoordFor(existing.x, existing.y, existing.z))
    }

    private fun vertexIsProvisional(mesh: MeshSubmap, key: VoxelKey): Boolean {
        // A key with no vertex counts as provisional. Low confidence alone is enough, so a STABLE
        // vertex whose blended confidence fell below 0.35 still blocks triangle promotion.
        val vertex = mesh.vertices[key] ?: return true
        return vertex.stability == MeshStabilityState.PROVISIONAL ||
            vertex.confidence < 0.35f
    }

    /**
     * The first finite position becomes a translation-only anchor, so local coordinates start at
     * that point and keep the world axes. If the array is empty or every position is non-finite,
     * identity is used; either way hasAnchor ends true and later frames leave the anchor alone.
     */
    private fun ensureAnchorFromWorldPositions(mesh: MeshSubmap, positions: FloatArray) {
        if (mesh.hasAnchor) return
        for (i in 0..positions.lastIndex step POSITION_COMPONENTS) {
            val x = positions[i]
            val y = positions[i + 1]
            val z = positions[i + 2]
            if (!x.isFinite() || !y.isFinite() || !z.isFinite()) continue
            mesh.anchorLocalToWorld = AnchorLocalMath.translationAnchor(x, y, z)
            AnchorLocalMath.invertRigid(mesh.anchorLocalToWorld, mesh.anchorWorldToLocal)
            mesh.hasAnchor = true
            return
        }
        mesh.anchorLocalToWorld = AnchorLocalMath.identity()
        mesh.anchorWorldToLocal = AnchorLocalMath.identity()
        mesh.hasAnchor = true
    }

    /**
     * Same rule as ensureAnchorFromWorldPositions, stepping over four-float points; the confidence
     * component plays no part.
     */
    private fun ensureAnchorFromWorldPoints(mesh: MeshSubmap, points: FloatArray) {
        if (mesh.hasAnchor) return
        for (i in 0..points.lastIndex step POINT_COMPONENTS) {
            val x = points[i]
            val y = points[i + 1]
            val z = points[i + 2]
            if (!x.isFinite() || !y.isFinite() || !z.isFinite()) continue
            mesh.anchorLocalToWorld = AnchorLocalMath.translationAnchor(x, y, z)
            AnchorLocalMath.invertRigid(mesh.anchorLocalToWorld, mesh.anchorWorldToLocal)
            mesh.hasAnchor = true
            return
        }
        mesh.anchorLocalToWorld = AnchorLocalMath.identity()
        mesh.anchorWorldToLocal = AnchorLocalMath.identity()
        mesh.hasAnchor = true
    }

    /**
     * The output has the input's length. Non-finite inputs and failed transforms become NaN so
     * callers' isFinite checks skip them, and a trailing partial triple stays 0 because new float
     * arrays are zero-filled. Example: 7 floats convert indices 0 to 5 and leave index 6 at 0.
     */
    private fun worldPositionsToLocal(mesh: MeshSubmap, world: FloatArray): FloatArray {
        if (world.isEmpty()) return floatArrayOf()
        val out = FloatArray(world.size)
        val local = FloatArray(POSITION_COMPONENTS)
        var i = 0
        while (i + POSITION_COMPONENTS - 1 <= world.lastIndex) {
            val x = world[i]
            val y = world[i + 1]
            val z = world[i + 2]
            if (!x.isFinite() || !y.isFinite() || !z.isFinite()) {
                out[i] = Float.NaN
                out[i + 1] = Float.NaN
                out[i + 2] = Float.NaN
            } else if (AnchorLocalMath.worldToLocal(
                    mesh.anchorLocalToWorld,
                    x,
                    y,
                    z,
                    mesh.anchorWorldToLocal,
                    local,
                )
            ) {
                out[i] = local[0]
                out[i + 1] = local[1]
                out[i + 2] = local[2]
            } else {
                out[i] = Float.NaN
                out[i + 1] = Float.NaN
                out[i + 2] = Float.NaN
            }
            i += POSITION_COMPONENTS
        }
        return out
    }

    /**
     * Compares element by element by absolute difference; arrays of different size never compare
     * equal.
     */
    private fun matricesApproximatelyEqual(a: FloatArray, b: FloatArray, eps: Float): Boolean {
        if (a.size != b.size) return false
        for (i in a.indices) {
            if (abs(a[i] - b[i]) > eps) return false
        }
        return true
    }

    /** fuse된 정점이 안정 임계값(신뢰도·관측 수·분산)을 채우면 STABLE 승격. */
    private fun promoteEligibleVertices(mesh: MeshSubmap, keys: Set<VoxelKey>) {
        // Only keys claimed in the current frame are examined, so vertices not seen this frame are
        // not promoted by this pass. Promotion needs confidence of at least 0.35, at least the
        // policy's observation count, and variance within the policy limit.
        if (!canonicalFusionAllowed) return
        for (key in keys) {
            val vertex = mesh.vertices[key] ?: continue
            if (vertex.stability == MeshStabilityState.STABLE) continue
            if (vertex.confidence < 0.35f) continue
            if (vertex.observations < associationPolicy.stableObservationCount) continue
            // Written as a negated <= so a NaN variance fails the test and is not promoted.
            if (!(vertex.positionVariance <= associationPolicy.maximumPositionVariance)) continue
            vertex.stability = MeshStabilityState.STABLE
            markTileDirty(mesh, tileCoordFor(vertex.x, vertex.y, vertex.z))
        }
    }

    /** STABLE 정점 fingerprint (voxelKey + centroid + normal + obs + conf + var, 삽입 순서). */
    fun debugStableVertexFingerprint(): FloatArray = synchronized(mutex) {
        val mesh = activeLocked()
        // Each STABLE vertex adds 12 floats in map insertion order; the capacity of 8 per vertex
        // is only an initial size.
        val out = ArrayList<Float>(mesh.vertices.size * 8)
        for ((key, vertex) in mesh.vertices) {
            if (vertex.stability != MeshStabilityState.STABLE) continue
            out += key.x.toFloat()
            out += key.y.toFloat()
            out += key.z.toFloat()
            out += vertex.x
            out += vertex.y
            out += vertex.z
            out += vertex.normalX
            out += vertex.normalY
            out += vertex.normalZ
            out += vertex.observations.toFloat()
            out += vertex.confidence
            out += vertex.positionVariance
        }
        out.toFloatArray()
    }

    private fun findAssociatedVertex(
        mesh: MeshSubmap,
        x: Float,
        y: Float,
        z: Float,
        nx: Float,
        ny: Float,
        nz: Float,
        hasNormal: Boolean,
        excludeKeys: Set<VoxelKey>?,
    ): VoxelKey? {
        // Searches the (2r+1)³ voxel cube around the position's voxel. Example: r = 1 gives 27
        // lookups. Coordinates are anchor-local. On equal distances the first match found is kept.
        val r = associationPolicy.searchRadiusInVoxels(voxelSizeMeters)
        val baseX = SurfaceAssociation.voxelFloor(x, voxelSizeMeters)
        val baseY = SurfaceAssociation.voxelFloor(y, voxelSizeMeters)
        val baseZ = SurfaceAssociation.voxelFloor(z, voxelSizeMeters)
        var bestKey: VoxelKey? = null
        var bestDist = Float.POSITIVE_INFINITY
        for (dx in -r..r) {
            for (dy in -r..r) {
                for (dz in -r..r) {
                    val key = VoxelKey(baseX + dx, baseY + dy, baseZ + dz)
                    // A neighbour counts only if it exists, is not excluded and passes
                    // SurfaceAssociation.matches on both positions and normals; the nearest by
                    // squared distance is returned, or null when none qualifies.
                    if (excludeKeys != null && key in excludeKeys) continue
                    val candidate = mesh.vertices[key] ?: continue
                    if (!SurfaceAssociation.matches(
                            associationPolicy,
                            x,
                            y,
                            z,
                            nx,
                            ny,
                            nz,
                            hasNormal,
                            SurfaceAssociation.Candidate(
                                key.x, key.y, key.z,
                                candidate.x, candidate.y, candidate.z,
                                candidate.normalX, candidate.normalY, candidate.normalZ,
                                candidate.hasNormal,
                            ),
                        )
                    ) {
                        continue
                    }
                    val dist = SurfaceAssociation.distanceSquared(
                        x,
                        y,
                        z,
                        candidate.x,
                        candidate.y,
                        candidate.z,
                    )
                    if (dist < bestDist) {
                        bestDist = dist
                        bestKey = key
                    }
                }
            }
        }
        return bestKey
    }

    private fun upsertTriangle(
        mesh: MeshSubmap,
        first: VoxelKey,
        second: VoxelKey,
        third: VoxelKey,
        allowStablePromotion: Boolean,
    ) {
        // Keys depend on order: the same three vertices listed rotated or reversed form a
        // different TriangleKey, and only the centroid duplicate search below can then join them
        // to the existing triangle.
        val key = TriangleKey(first, second, third)
        val existing = mesh.triangles[key]
        if (existing != null) {
            // Quality is observed with the previous lastSeenFrame before it is overwritten, so
            // isNewViewpoint can compare the current frame with the last sighting.
            val previousLastSeen = existing.lastSeenFrame
            // The count saturates at 8 like vertex weights, so promotion on observation count
            // alone needs the policy count plus one to be at most 8.
            existing.observations = (existing.observations + 1).coerceAtMost(MAXIMUM_AVERAGE_WEIGHT)
            observeTriangleQuality(mesh, existing, previousLastSeen)
            existing.lastSeenFrame = mesh.frameNumber
            if (allowStablePromotion) {
                maybePromoteTriangle(mesh, existing)
            }
            // A triangle is owned by the tile of its first key's voxel centre. exportTilesLocked,
            // unloadTilesExcept and the triangle cap in pruneLocked use the same rule.
            markTileDirty(mesh, tileCoordForKey(first))
            return
        }
        // A new triangle needs all three vertices present; otherwise nothing is stored.
        val v0 = mesh.vertices[first] ?: return
        val v1 = mesh.vertices[second] ?: return
        val v2 = mesh.vertices[third] ?: return
        // A nearby triangle with a matching centroid and normal absorbs the observation;
        // otherwise a new triangle starts PROVISIONAL.
        val centroidX = (v0.x + v1.x + v2.x) / 3f
        val centroidY = (v0.y + v1.y + v2.y) / 3f
        val centroidZ = (v0.z + v1.z + v2.z) / 3f
        val normal = SurfaceAssociation.triangleNormal(
            v0.x, v0.y, v0.z,
            v1.x, v1.y, v1.z,
            v2.x, v2.y, v2.z,
        )
        // On a match the existing record is updated under its own key and corners, and the new key
        // is not stored, so a re-triangulated patch does not add overlapping triangles.
        val duplicate = findDuplicateTriangle(mesh, centroidX, centroidY, centroidZ, normal)
        if (duplicate != null) {
            val previousLastSeen = duplicate.lastSeenFrame
            duplicate.observations = (duplicate.observations + 1).coerceAtMost(MAXIMUM_AVERAGE_WEIGHT)
            observeTriangleQuality(mesh, duplicate, previousLastSeen)
            duplicate.lastSeenFrame = mesh.frameNumber
            if (allowStablePromotion) {
                maybePromoteTriangle(mesh, duplicate)
            }
            markTileDirty(mesh, tileCoordForKey(duplicate.first))
            return
        }
        val triangle = AccumulatedTriangle(
            first,
            second,
            third,
            observations = 1,
            lastSeenFrame = mesh.frameNumber,
            normalX = normal[0],
            normalY = normal[1],
            normalZ = normal[2],
        )
        // A new triangle dirties the tiles of all three corners, while the update paths above
        // dirty only the owning tile.
        mesh.triangles[key] = triangle
        observeTriangleQuality(mesh, triangle, previousLastSeen = 0L)
        // The centroid index is built from positions at insert time and is not updated as vertices
        // move. pruneLocked rebuilds it on every add.
        indexTriangleCentroid(mesh, key, centroidX, centroidY, centroidZ)
        markTileDirty(mesh, tileCoordForKey(first))
        markTileDirty(mesh, tileCoordForKey(second))
        markTileDirty(mesh, tileCoordForKey(third))
    }

    private fun indexTriangleCentroid(
        mesh: MeshSubmap,
        key: TriangleKey,
        centroidX: Float,
        centroidY: Float,
        centroidZ: Float,
    ) {
        // Buckets use voxelKey on the centroid, the same voxel grid the duplicate search scans.
        val centroidKey = voxelKey(centroidX, centroidY, centroidZ)
        mesh.trianglesByCentroid.getOrPut(centroidKey) { ArrayList() }.add(key)
    }

    private fun findDuplicateTriangle(
        mesh: MeshSubmap,
        centroidX: Float,
        centroidY: Float,
        centroidZ: Float,
        normal: FloatArray,
    ): AccumulatedTriangle? {
        // Candidates come from centroid buckets in the (2r+1)³ neighbourhood, but distance is
        // measured from each candidate's current centroid, recomputed from its vertex positions. A
        // match must lie within maxPositionResidualMeters and meet minNormalDot, and the nearest
        // wins. Example: a 0.01 m residual compares squared distances against 0.0001.
        val maxResidual = associationPolicy.maxPositionResidualMeters
        val maxResidualSquared = maxResidual * maxResidual
        val r = associationPolicy.searchRadiusInVoxels(voxelSizeMeters)
        val baseX = SurfaceAssociation.voxelFloor(centroidX, voxelSizeMeters)
        val baseY = SurfaceAssociation.voxelFloor(centroidY, voxelSizeMeters)
        val baseZ = SurfaceAssociation.voxelFloor(centroidZ, voxelSizeMeters)
        var match: AccumulatedTriangle? = null
        var bestDist = Float.POSITIVE_INFINITY
        for (dx in -r..r) {
            for (dy in -r..r) {
                for (dz in -r..r) {
                    val neighbor = mesh.trianglesByCentroid[VoxelKey(baseX + dx, baseY + dy, baseZ + dz)] ?: continue
                    for (triKey in neighbor) {
                        val tri = mesh.triangles[triKey] ?: continue
                        val v0 = mesh.vertices[tri.first] ?: continue
                        val v1 = mesh.vertices[tri.second] ?: continue
                        val v2 = mesh.vertices[tri.third] ?: continue
                        val cx = (v0.x + v1.x + v2.x) / 3f
                        val cy = (v0.y + v1.y + v2.y) / 3f
                        val cz = (v0.z + v1.z + v2.z) / 3f
                        val dist = SurfaceAssociation.distanceSquared(
                            centroidX,
                            centroidY,
                            centroidZ,
                            cx,
                            cy,
                            cz,
                        )
                        if (dist > maxResidualSquared) continue
                        val dot = normal[0] * tri.normalX +
                            normal[1] * tri.normalY +
                            normal[2] * tri.normalZ
                        // The dot is taken against the normal stored when the candidate triangle
                        // was created or last imported; reversing a triangle's winding flips the
                        // sign of its cross-product normal and so of the dot.
                        if (dot < associationPolicy.minNormalDot) continue
                        if (dist < bestDist) {
                            bestDist = dist
                            match = tri
                        }
                    }
                }
            }
        }
        return match
    }

    private fun maybePromoteTriangle(mesh: MeshSubmap, triangle: AccumulatedTriangle) {
        if (!canonicalFusionAllowed) return
        // Gates in order: accumulator flag, observation count, all corners present with confidence
        // of at least 0.35, and mean corner variance within the policy limit. Any failure returns
        // before tryPromote, so the triangle's state stays as it was.
        if (triangle.observations < associationPolicy.stableObservationCount) return
        val v0 = mesh.vertices[triangle.first] ?: return
        val v1 = mesh.vertices[triangle.second] ?: return
        val v2 = mesh.vertices[triangle.third] ?: return
        if (v0.confidence < 0.35f ||
            v1.confidence < 0.35f ||
            v2.confidence < 0.35f
        ) {
            return
        }
        val averageVariance = (
            v0.positionVariance +
                v1.positionVariance +
                v2.positionVariance
            ) / 3f
        if (averageVariance > associationPolicy.maximumPositionVariance) {
            return
        }
        val vertexStableCount = listOf(v0, v1, v2).count { it.stability == MeshStabilityState.STABLE }
        // Example with a policy count of 3: a triangle seen 3 times needs at least two STABLE
        // corners, while on its 4th sighting it promotes regardless. Promotion also forces all
        // three corners to STABLE, even ones promoteEligibleVertices has not promoted.
        if (vertexStableCount >= 2 || triangle.observations >= associationPolicy.stableObservationCount + 1) {
            triangle.stability = MeshStabilityState.STABLE
            v0.stability = MeshStabilityState.STABLE
            v1.stability = MeshStabilityState.STABLE
            v2.stability = MeshStabilityState.STABLE
        }
        // tryPromote runs for every triangle that passed the gates, whether or not the step above
        // made it STABLE; reaching RECONSTRUCTION_ELIGIBLE also sets all three corners to that
        // state.
        triangle.stability = ReconstructionEligible.tryPromote(triangle.stability, triangle.qualityEvidence)
        if (triangle.stability == MeshStabilityState.RECONSTRUCTION_ELIGIBLE) {
            v0.stability = MeshStabilityState.RECONSTRUCTION_ELIGIBLE
            v1.stability = MeshStabilityState.RECONSTRUCTION_ELIGIBLE
            v2.stability = MeshStabilityState.RECONSTRUCTION_ELIGIBLE
        }
    }

    private fun observeTriangleQuality(
        mesh: MeshSubmap,
        triangle: AccumulatedTriangle,
        previousLastSeen: Long,
    ) {
        val v0 = mesh.vertices[triangle.first] ?: return
        val v1 = mesh.vertices[triangle.second] ?: return
        val v2 = mesh.vertices[triangle.third] ?: return
        // The residual is the square root of the mean corner variance: three variances of 1e-6 m²
        // give 0.001 m. A missing corner returns early and leaves the evidence unchanged.
        val averageVariance = (
            v0.positionVariance +
                v1.positionVariance +
                v2.positionVariance
            ) / 3f
        val residual = sqrt(averageVariance)
        triangle.qualityEvidence = ReconstructionEligible.evidenceFromVertices(
            triangle.qualityEvidence,
            v0.confidence,
            v1.confidence,
            v2.confidence,
            residual,
            ReconstructionEligible.isNewViewpoint(mesh.frameNumber, previousLastSeen),
        )
    }

    /**
     * dirtyOnly copies the export dirty set without clearing it, so callers clear it with
     * markClean after handling the payloads; with dirtyOnly false every tile holding at least one
     * vertex is exported.
     */
    fun exportTiles(dirtyOnly: Boolean = true): List<WorldMeshTilePayload> = synchronized(mutex) {
        val mesh = activeLocked()
        val coords = if (dirtyOnly) {
            LinkedHashSet(mesh.dirtyTiles)
        } else {
            residentTileCoordsLocked(mesh)
        }
        if (coords.isEmpty()) return emptyList()
        exportTilesLocked(mesh, coords)
    }

    /**
     * Exports the given tiles whatever their dirtiness; unknown or empty tiles produce no payload.
     */
    fun exportTiles(coords: Collection<WorldMeshTileCoord>): List<WorldMeshTilePayload> {
        if (coords.isEmpty()) return emptyList()
        return synchronized(mutex) { exportTilesLocked(activeLocked(), coords) }
    }

    private fun exportTilesLocked(
        mesh: MeshSubmap,
        coords: Collection<WorldMeshTileCoord>,
    ): List<WorldMeshTilePayload> {
        if (coords.isEmpty()) return emptyList()
        val wanted = coords.toHashSet()
        val verticesByTile = HashMap<WorldMeshTileCoord, MutableList<WorldMeshTileVertex>>()
        val worldTmp = FloatArray(POSITION_COMPONENTS)
        // Vertices go to the tile of their current local position and are written in world
        // coordinates with their voxel keys, while triangles go to the tile of their first key's
        // voxel centre. A triangle's other corners can therefore sit in another tile's payload.
        for ((key, vertex) in mesh.vertices) {
            val coord = tileCoordFor(vertex.x, vertex.y, vertex.z)
            if (coord !in wanted) continue
            AnchorLocalMath.localToWorld(mesh.anchorLocalToWorld, vertex.x, vertex.y, vertex.z, worldTmp)
            verticesByTile.getOrPut(coord) { mutableListOf() }.add(
                WorldMeshTileVertex(
                    key.x, key.y, key.z,
                    worldTmp[0], worldTmp[1], worldTmp[2],
                    vertex.observations, vertex.lastSeenFrame,
                    vertex.normalX, vertex.normalY, vertex.normalZ, vertex.hasNormal,
                    vertex.confidence, vertex.positionVariance, vertex.stability,
                ),
            )
        }
        val trianglesByTile = HashMap<WorldMeshTileCoord, MutableList<WorldMeshTileTriangle>>()
        for ((key, tri) in mesh.triangles) {
            val coord = tileCoordForKey(key.first)
            if (coord !in wanted) continue
            trianglesByTile.getOrPut(coord) { mutableListOf() }.add(
                WorldMeshTileTriangle(
                    key.first.x, key.first.y, key.first.z,
                    key.second.x, key.second.y, key.second.z,
                    key.third.x, key.third.y, key.third.z,
                    tri.lastSeenFrame, tri.observations,
                    tri.normalX, tri.normalY, tri.normalZ,
                    tri.stability,
                    tri.qualityEvidence,
                ),
            )
        }
        // Tiles with neither vertices nor triangles are dropped, and payload order follows the
        // hash set, not the caller's order.
        return wanted.map { coord ->
            WorldMeshTilePayload(
                coord = coord,
                voxelSizeMeters = voxelSizeMeters,
                vertices = verticesByTile[coord].orEmpty(),
                triangles = trianglesByTile[coord].orEmpty(),
            )
        }.filter { it.vertices.isNotEmpty() || it.triangles.isNotEmpty() }
    }

    fun importTiles(payloads: Collection<WorldMeshTilePayload>) = synchronized(mutex) {
        val mesh = activeLocked()
        for (payload in payloads) {
            importTileLocked(mesh, payload)
        }
    }

    fun importTile(payload: WorldMeshTilePayload) = synchronized(mutex) {
        importTileLocked(activeLocked(), payload)
    }

    private fun importTileLocked(mesh: MeshSubmap, payload: WorldMeshTilePayload) {
        // Only a positive voxel size is required; it is not compared with this accumulator's
        // voxelSizeMeters, and the stored voxel indices are used as keys as given.
        require(payload.voxelSizeMeters > 0f)
        // An unanchored submap takes a translation anchor at the payload's first vertex; a payload
        // holding only triangles leaves it unanchored.
        if (!mesh.hasAnchor && payload.vertices.isNotEmpty()) {
            val first = payload.vertices.first()
            mesh.anchorLocalToWorld = AnchorLocalMath.translationAnchor(first.x, first.y, first.z)
            AnchorLocalMath.invertRigid(mesh.anchorLocalToWorld, mesh.anchorWorldToLocal)
            mesh.hasAnchor = true
        }
        val local = FloatArray(POSITION_COMPONENTS)
        for (vertex in payload.vertices) {
            if (!AnchorLocalMath.worldToLocal(
                    mesh.anchorLocalToWorld,
                    vertex.x,
                    vertex.y,
                    vertex.z,
                    mesh.anchorWorldToLocal,
                    local,
                )
            ) {
                continue
            }
            // Keys come from the payload, not from the converted position, so a vertex keeps its
            // exported voxel even if the anchor differs now.
            val key = VoxelKey(vertex.voxelX, vertex.voxelY, vertex.voxelZ)
            val existing = mesh.vertices[key]
            if (existing == null) {
                mesh.vertices[key] = AccumulatedVertex(
                    x = local[0],
                    y = local[1],
                    z = local[2],
                    observations = vertex.observations.coerceAtLeast(1),
                    lastSeenFrame = vertex.lastSeenFrame,
                    normalX = vertex.normalX,
                    normalY = vertex.normalY,
                    normalZ = vertex.normalZ,
                    hasNormal = vertex.hasNormal,
                    confidence = vertex.confidence.coerceIn(0f, 1f),
                    positionVariance = vertex.positionVariance.coerceAtLeast(0f),
                    stability = vertex.stability,
                )
            } else {
                // Merge weights are capped at 8, and the incoming share is whatever fits under the
                // cap. Example: existing 6 and incoming 5 give weight 8 with shares 6 and 2, so x
                // = (6 × old + 2 × new) / 8. A vertex already at 8 keeps its position and only its
                // other fields merge.
                val weight = (existing.observations + vertex.observations.coerceAtLeast(1))
                    .coerceAtMost(MAXIMUM_AVERAGE_WEIGHT)
                val existingWeight = existing.observations
                val incomingWeight = weight - existingWeight
                if (incomingWeight > 0) {
                    existing.x = (
                        existing.x * existingWeight + local[0] * incomingWeight
                        ) / weight
                    existing.y = (
                        existing.y * existingWeight + local[1] * incomingWeight
                        ) / weight
                    existing.z = (
                        existing.z * existingWeight + local[2] * incomingWeight
                        ) / weight
                }
                existing.observations = weight
                existing.lastSeenFrame = maxOf(existing.lastSeenFrame, vertex.lastSeenFrame)
                // Reaching the policy observation count on merge sets STABLE directly; after that
                // the incoming state wins if it comes later in MeshStabilityState's declaration
                // order.
                if (weight >= associationPolicy.stableObservationCount) {
                    existing.stability = MeshStabilityState.STABLE
                }
                if (vertex.stability.ordinal > existing.stability.ordinal) {
                    existing.stability = vertex.stability
                }
                // The normal is replaced by the incoming one, confidence keeps the higher value
                // and variance the lower.
                existing.normalX = vertex.normalX
                existing.normalY = vertex.normalY
                existing.normalZ = vertex.normalZ
                existing.hasNormal = existing.hasNormal || vertex.hasNormal
                existing.confidence = maxOf(existing.confidence, vertex.confidence.coerceIn(0f, 1f))
                existing.positionVariance = minOf(
                    existing.positionVariance,
                    vertex.positionVariance.coerceAtLeast(0f),
                )
            }
            // Keeps the frame counter at or above every lastSeenFrame in the submap, so the gaps
            // from lastSeenFrame to frameNumber used by pruning and isNewViewpoint are never
            // negative.
            mesh.frameNumber = maxOf(mesh.frameNumber, vertex.lastSeenFrame)
            // Dirtiness goes to the payload's own coordinate, not one recomputed from the local
            // position.
            markTileDirty(mesh, payload.coord)
        }
        for (tri in payload.triangles) {
            val key = TriangleKey(
                VoxelKey(tri.aX, tri.aY, tri.aZ),
                VoxelKey(tri.bX, tri.bY, tri.bZ),
                VoxelKey(tri.cX, tri.cY, tri.cZ),
            )
            val existing = mesh.triangles[key]
            if (existing == null) {
                mesh.triangles[key] = AccumulatedTriangle(
                    key.first,
                    key.second,
                    key.third,
                    observations = tri.observations.coerceAtLeast(1),
                    lastSeenFrame = tri.lastSeenFrame,
                    normalX = tri.normalX,
                    normalY = tri.normalY,
                    normalZ = tri.normalZ,
                    stability = tri.stability,
                    qualityEvidence = tri.qualityEvidence,
                )
                val v0 = mesh.vertices[key.first]
                val v1 = mesh.vertices[key.second]
                val v2 = mesh.vertices[key.third]
                // A triangle is indexed only if all corners are present now. pruneLocked's rebuild
                // covers triangles imported before their vertices.
                if (v0 != null && v1 != null && v2 != null) {
                    indexTriangleCentroid(
                        mesh,
                        key,
                        (v0.x + v1.x + v2.x) / 3f,
                        (v0.y + v1.y + v2.y) / 3f,
                        (v0.z + v1.z + v2.z) / 3f,
                    )
                }
            } else {
                // Existing triangles take the larger lastSeenFrame and observation count and the
                // incoming normal, keep the later stability state and merge quality evidence field
                // by field.
                existing.lastSeenFrame = maxOf(existing.lastSeenFrame, tri.lastSeenFrame)
                existing.observations = maxOf(existing.observations, tri.observations)
                existing.normalX = tri.normalX
                existing.normalY = tri.normalY
                existing.normalZ = tri.normalZ
                if (tri.stability.ordinal > existing.stability.ordinal) {
                    existing.stability = tri.stability
                }
                existing.qualityEvidence = mergeTriangleQualityEvidence(
                    current = existing.qualityEvidence,
                    incoming = tri.qualityEvidence,
                )
            }
            mesh.frameNumber = maxOf(mesh.frameNumber, tri.lastSeenFrame)
            markTileDirty(mesh, payload.coord)
        }
    }

    /** keep 밖의 상주 타일을 payload로 export한 뒤 메모리에서 제거. */
    fun unloadTilesExcept(keep: Set<WorldMeshTileCoord>): List<WorldMeshTilePayload> = synchronized(mutex) {
        val mesh = activeLocked()
        val current = residentTileCoordsLocked(mesh)
        val evict = current.filterNot { it in keep }
        if (evict.isEmpty()) return emptyList()
        // Payloads are exported before anything is removed, so they hold the full tile contents.
        // Vertices are removed by current position tile and triangles by first-key tile, the same
        // rules export uses; a triangle owned by a kept tile whose corners were evicted stays
        // until pruneLocked drops it.
        val payloads = exportTilesLocked(mesh, evict)
        val evictSet = evict.toHashSet()
        mesh.vertices.entries.removeAll { it.value.let { v -> tileCoordFor(v.x, v.y, v.z) in evictSet } }
        mesh.triangles.entries.removeAll { it.key.first.let { k -> tileCoordForKey(k) in evictSet } }
        rebuildCentroidIndex(mesh)
        mesh.dirtyTiles.removeAll(evictSet)
        mesh.gpuDirtyTiles.removeAll(evictSet)
        // Evicted tiles leave both dirty sets and are queued for GPU removal, reported by the next
        // freeze that consumes GPU dirtiness.
        mesh.pendingGpuRemovals.addAll(evictSet)
        payloads
    }

    /**
     * Rebuilds the index from current vertex positions, so buckets follow vertex drift after each
     * prune; triangles with a missing corner are left out.
     */
    private fun rebuildCentroidIndex(mesh: MeshSubmap) {
        mesh.trianglesByCentroid.clear()
        for ((key, tri) in mesh.triangles) {
            val v0 = mesh.vertices[tri.first] ?: continue
            val v1 = mesh.vertices[tri.second] ?: continue
            val v2 = mesh.vertices[tri.third] ?: continue
            indexTriangleCentroid(
                mesh,
                key,
                (v0.x + v1.x + v2.x) / 3f,
                (v0.y + v1.y + v2.y) / 3f,
                (v0.z + v1.z + v2.z) / 3f,
            )
        }
    }

    /**
     * Counts and depth confidence keep the larger value and the residual keeps the smaller, so a
     * merge never lowers the evidence either side had; argument order follows
     * TriangleQualityEvidence's constructor.
     */
    private fun mergeTriangleQualityEvidence(
        current: TriangleQualityEvidence,
        incoming: TriangleQualityEvidence,
    ): TriangleQualityEvidence = TriangleQualityEvidence(
        maxOf(current.observationCount, incoming.observationCount),
        maxOf(current.goodFocusObservations, incoming.goodFocusObservations),
        maxOf(
            current.goodExposureObservations,
            incoming.goodExposureObservations,
        ),
        maxOf(current.goodMotionObservations, incoming.goodMotionObservations),
        maxOf(current.viewpointCount, incoming.viewpointCount),
        maxOf(
            current.depthConfidence,
            incoming.depthConfidence,
        ),
        minOf(
            current.residualMeters,
            incoming.residualMeters,
        ),
    )

    fun residentTileCoords(): Set<WorldMeshTileCoord> = synchronized(mutex) {
        residentTileCoordsLocked(activeLocked())
    }

    /**
     * Residency comes from vertex positions only, in vertex insertion order; a tile that owns
     * triangles but no vertices is not resident.
     */
    private fun residentTileCoordsLocked(mesh: MeshSubmap): Set<WorldMeshTileCoord> {
        val coords = LinkedHashSet<WorldMeshTileCoord>()
        for (vertex in mesh.vertices.values) {
            coords += tileCoordFor(vertex.x, vertex.y, vertex.z)
        }
        return coords
    }

    /**
     * Copying happens under the lock and tile meshes are built after it is released, from the
     * frozen copy. With consumeGpuDirty true this call drains the GPU dirty and removal sets.
     */
    fun snapshot(consumeGpuDirty: Boolean = false): LiveDepthMeshSnapshot {
        val frozen = synchronized(mutex) {
            freezeLocked(activeLocked(), consumeGpuDirty)
        }
        return snapshotFromFrozen(frozen)
    }

    /** 필드 Live 가이드 표시 전용 스냅샷. */
    fun displayGuideSnapshot(stableOnly: Boolean): LiveDepthMeshSnapshot {
        // Never consumes GPU dirtiness, and builds every resident tile, with the tile list
        // captured in the same locked step as the frozen mesh so both agree.
        val (frozen, coords) = synchronized(mutex) {
            val mesh = activeLocked()
            freezeLocked(mesh, consumeGpuDirty = false) to residentTileCoordsLocked(mesh)
        }
        return snapshotGuideFromFrozen(frozen, coords, stableOnly)
    }

    /**
     * Builds the requested tiles from a fresh frozen copy without touching dirty state; tiles with
     * no vertices are omitted.
     */
    fun buildTileGpuSnapshots(coords: Collection<WorldMeshTileCoord>): List<LiveDepthMeshTileGpuSnapshot> {
        if (coords.isEmpty()) return emptyList()
        val frozen = synchronized(mutex) {
            freezeLocked(activeLocked(), consumeGpuDirty = false)
        }
        return buildTileGpuSnapshotsFromFrozen(frozen, coords)
    }

    private fun freezeLocked(
        mesh: MeshSubmap,
        consumeGpuDirty: Boolean,
    ): FrozenMesh {
        // Copying each record lets snapshot building run outside the lock; vertex fields are
        // primitives and enums, so later in-place updates do not reach the copy.
        val vertices = LinkedHashMap<VoxelKey, AccumulatedVertex>(mesh.vertices.size).apply {
            for ((key, vertex) in mesh.vertices) {
                put(key, vertex.copy())
            }
        }
        val triangles = LinkedHashMap<TriangleKey, AccumulatedTriangle>(mesh.triangles.size).apply {
            for ((key, triangle) in mesh.triangles) {
                put(key, triangle.copy())
            }
        }
        val dirtyGpu: Set<WorldMeshTileCoord>
        val removedGpu: List<WorldMeshTileCoord>
        // Consuming moves the GPU dirty and removal sets into the frozen copy and clears them, so
        // each change is reported to the GPU once, by the first consuming freeze after it.
        if (consumeGpuDirty) {
            dirtyGpu = LinkedHashSet(mesh.gpuDirtyTiles)
            removedGpu = mesh.pendingGpuRemovals.toList()
            mesh.gpuDirtyTiles.clear()
            mesh.pendingGpuRemovals.clear()
        } else {
            dirtyGpu = emptySet()
            removedGpu = emptyList()
        }
        return FrozenMesh(
            vertices = vertices,
            triangles = triangles,
            rejectedLines = latestRejectedLines.copyOf(),
            dirtyGpuTiles = dirtyGpu,
            removedGpuTiles = removedGpu,
            consumeGpuDirty = consumeGpuDirty,
            residentTileCount = residentTileCoordsLocked(mesh).size,
            triangleLodStride = triangleLodStride,
            anchorLocalToWorld = AnchorLocalMath.copy(mesh.anchorLocalToWorld),
        )
    }

    private fun snapshotFromFrozen(frozen: FrozenMesh): LiveDepthMeshSnapshot {
        // A vertex counts as stable if it is exactly STABLE or has at least the constructor's
        // stableObservationCount observations. Example: 3 of 4 qualifying vertices give 75.0, and
        // an empty mesh gives 0.0 because the divisor is at least 1.
        val stableVertices = frozen.vertices.values.count {
            it.stability == MeshStabilityState.STABLE || it.observations >= stableObservationCount
        }
        val stablePercent = stableVertices * 100.0 / maxOf(1, frozen.vertices.size)
        // Only consuming snapshots carry rejected lines and per-tile GPU data for the drained
        // dirty tiles; non-consuming ones carry counts alone, and the whole-mesh arrays stay empty
        // in both.
        return if (frozen.consumeGpuDirty) {
            LiveDepthMeshSnapshot(
                triangleVertices = floatArrayOf(),
                triangleIndices = shortArrayOf(),
                wireframeLineVertices = floatArrayOf(),
                rejectedLineVertices = rejectedLineVertices(frozen.rejectedLines, frozen.anchorLocalToWorld),
                vertexCount = frozen.vertices.size,
                triangleCount = frozen.triangles.size,
                stableSurfacePercent = stablePercent,
                dirtyGpuTiles = buildTileGpuSnapshotsFromFrozen(
                    frozen = frozen,
                    coords = frozen.dirtyGpuTiles,
                    stableOnly = false,
                    shellColor = LIVE_MESH_DISPLAY_SHELL_COLOR,
                ),
                removedGpuTiles = frozen.removedGpuTiles,
                replaceAllGpuTiles = false,
                preferIncrementalGpu = true,
                residentTileCount = frozen.residentTileCount,
            )
        } else {
            LiveDepthMeshSnapshot(
                triangleVertices = floatArrayOf(),
                triangleIndices = shortArrayOf(),
                wireframeLineVertices = floatArrayOf(),
                rejectedLineVertices = floatArrayOf(),
                vertexCount = frozen.vertices.size,
                triangleCount = frozen.triangles.size,
                stableSurfacePercent = stablePercent,
                dirtyGpuTiles = emptyList(),
                removedGpuTiles = emptyList(),
                replaceAllGpuTiles = false,
                preferIncrementalGpu = true,
                residentTileCount = frozen.residentTileCount,
            )
        }
    }

    private fun snapshotGuideFromFrozen(
        frozen: FrozenMesh,
        coords: Collection<WorldMeshTileCoord>,
        stableOnly: Boolean,
    ): LiveDepthMeshSnapshot {
        val stableVertices = frozen.vertices.values.count {
            it.stability == MeshStabilityState.STABLE || it.observations >= stableObservationCount
        }
        // With stableOnly the count includes every non-PROVISIONAL state, matching the filter in
        // the tile builder.
        val guideTriangleCount = if (stableOnly) {
            frozen.triangles.values.count { it.stability != MeshStabilityState.PROVISIONAL }
        } else {
            frozen.triangles.size
        }
        val tiles = buildTileGpuSnapshotsFromFrozen(
            frozen = frozen,
            coords = coords,
            stableOnly = stableOnly,
            shellColor = if (stableOnly) ELIGIBLE_WIRE_COLOR else MISSING_FILL_COLOR,
        )
        // replaceAllGpuTiles true with preferIncrementalGpu false marks this as a full replacement
        // built from all resident tiles.
        val snapshot = LiveDepthMeshSnapshot(
            triangleVertices = floatArrayOf(),
            triangleIndices = shortArrayOf(),
            wireframeLineVertices = floatArrayOf(),
            rejectedLineVertices = floatArrayOf(),
            vertexCount = frozen.vertices.size,
            triangleCount = guideTriangleCount,
            stableSurfacePercent = stableVertices * 100.0 / maxOf(1, frozen.vertices.size),
            dirtyGpuTiles = tiles,
            removedGpuTiles = emptyList(),
            replaceAllGpuTiles = true,
            preferIncrementalGpu = false,
            residentTileCount = frozen.residentTileCount,
        )
        // 타일 스냅샷의 와이어를 모아 표시용 wireframeLineVertices로 채운다.
        return snapshot.copy(wireframeLineVertices = collectDisplayWires(snapshot))
    }

    private fun buildTileGpuSnapshotsFromFrozen(
        frozen: FrozenMesh,
        coords: Collection<WorldMeshTileCoord>,
        stableOnly: Boolean = false,
        shellColor: FloatArray = LIVE_MESH_DISPLAY_SHELL_COLOR,
    ): List<LiveDepthMeshTileGpuSnapshot> {
        if (coords.isEmpty()) return emptyList()
        // Duplicate coordinates collapse in the hash set, and tiles that build to null are
        // omitted.
        val wanted = coords.toHashSet()
        return wanted.mapNotNull { coord ->
            buildTileGpuSnapshotFromFrozen(frozen, coord, stableOnly, shellColor)
        }
    }

    private fun buildTileGpuSnapshotFromFrozen(
        frozen: FrozenMesh,
        coord: WorldMeshTileCoord,
        stableOnly: Boolean = false,
        shellColor: FloatArray = LIVE_MESH_DISPLAY_SHELL_COLOR,
    ): LiveDepthMeshTileGpuSnapshot? {
        // Tile membership is decided by current vertex position; a tile without vertices yields
        // null.
        val tileVertices = LinkedHashMap<VoxelKey, AccumulatedVertex>()
        for ((key, vertex) in frozen.vertices) {
            if (tileCoordFor(vertex.x, vertex.y, vertex.z) == coord) {
                tileVertices[key] = vertex
            }
        }
        if (tileVertices.isEmpty()) return null

        // A triangle is included if any corner lies in the tile, and its outside corners are
        // pulled in below, so a triangle spanning tiles appears in each tile it touches.
        val tileTriangles = frozen.triangles.values.filter { tri ->
            if (stableOnly && tri.stability == MeshStabilityState.PROVISIONAL) return@filter false
            tileVertices.containsKey(tri.first) ||
                tileVertices.containsKey(tri.second) ||
                tileVertices.containsKey(tri.third)
        }
        val tileVertexKeys = LinkedHashSet<VoxelKey>()
        tileVertexKeys.addAll(tileVertices.keys)
        for (tri in tileTriangles) {
            tileVertexKeys += tri.first
            tileVertexKeys += tri.second
            tileVertexKeys += tri.third
        }
        val vertexFrozen = LinkedHashMap<VoxelKey, AccumulatedVertex>()
        for (key in tileVertexKeys) {
            // Corners that no longer exist are skipped here, which later drops their triangles
            // through keyToIndex.
            vertexFrozen[key] = frozen.vertices[key] ?: continue
        }
        // Indices are local to this tile's vertex array, in insertion order: tile vertices first,
        // then borrowed corners. Each vertex takes 7 floats, the world xyz followed by the four
        // fill colour channels.
        val keyToIndex = HashMap<VoxelKey, Int>(vertexFrozen.size)
        val vertices = FloatArray(vertexFrozen.size * VERTEX_COMPONENTS)
        var vertexWrite = 0
        val worldVertexTmp = FloatArray(POSITION_COMPONENTS)
        for ((key, vertex) in vertexFrozen) {
            keyToIndex[key] = vertexWrite / VERTEX_COMPONENTS
            val color = MISSING_FILL_COLOR
            AnchorLocalMath.localToWorld(
                frozen.anchorLocalToWorld,
                vertex.x,
                vertex.y,
                vertex.z,
                worldVertexTmp,
            )
            vertices[vertexWrite++] = worldVertexTmp[0]
            vertices[vertexWrite++] = worldVertexTmp[1]
            vertices[vertexWrite++] = worldVertexTmp[2]
            vertices[vertexWrite++] = color[0]
            vertices[vertexWrite++] = color[1]
            vertices[vertexWrite++] = color[2]
            vertices[vertexWrite++] = color[3]
        }

        val indices = ArrayList<Short>()
        val wireEdgeVertices = ArrayList<Float>()
        val lodStride = 1
        var triangleDrawIndex = 0
        // Triangles are scanned from the whole frozen map and emitted whenever all three corners
        // have a local index; that covers the filtered set and can also take in a triangle lying
        // wholly on borrowed corners.
        for (tri in frozen.triangles.values) {
            if (stableOnly && tri.stability == MeshStabilityState.PROVISIONAL) continue
            val ia = keyToIndex[tri.first] ?: continue
            val ib = keyToIndex[tri.second] ?: continue
            val ic = keyToIndex[tri.third] ?: continue
            if (!TriangleCoherentLod.shouldRetainTriangle(triangleDrawIndex, lodStride)) {
                triangleDrawIndex++
                continue
            }
            triangleDrawIndex++
            indices.add(ia.toShort())
            indices.add(ib.toShort())
            indices.add(ic.toShort())
            // Wire style comes from the triangle's display class: no wire, dashed or solid, in the
            // style's colour. Edges are appended as separate line segments per triangle, so an
            // edge shared by two triangles is written twice.
            val triDisplay = ReconstructionEligible.displayClass(tri.stability, tri.qualityEvidence)
            val triStyle = ReconstructionEligible.displayStyle(triDisplay)
            if (!triStyle.emitWire) continue
            if (triStyle.dashed) {
                appendDashedWireEdge(vertices, ia, ib, triStyle.wireColor, wireEdgeVertices)
                appendDashedWireEdge(vertices, ib, ic, triStyle.wireColor, wireEdgeVertices)
                appendDashedWireEdge(vertices, ic, ia, triStyle.wireColor, wireEdgeVertices)
            } else {
                appendColoredWireEdge(vertices, ia, ib, triStyle.wireColor, wireEdgeVertices)
                appendColoredWireEdge(vertices, ib, ic, triStyle.wireColor, wireEdgeVertices)
                appendColoredWireEdge(vertices, ic, ia, triStyle.wireColor, wireEdgeVertices)
            }
        }
        // In stableOnly mode a tile with vertices but no emitted triangles is dropped; otherwise
        // it is returned with an empty index list.
        if (indices.isEmpty() && stableOnly) return null

        return LiveDepthMeshTileGpuSnapshot(
            coord = coord,
            wireframeLineVertices = wireEdgeVertices.toFloatArray(),
            triangleVertices = vertices,
            triangleIndices = indices.toShortArray(),
            anchorLocalToWorld = AnchorLocalMath.copy(frozen.anchorLocalToWorld),
        )
    }

    private fun appendWireEdge(
        triangleVertices: FloatArray,
        a: Int,
        b: Int,
        out: MutableList<Float>,
    ) = appendColoredWireEdge(
        triangleVertices = triangleVertices,
        a = a,
        b = b,
        color = MISSING_FILL_COLOR,
        out = out,
    )

    private fun appendColoredWireEdge(
        triangleVertices: FloatArray,
        a: Int,
        b: Int,
        color: FloatArray,
        out: MutableList<Float>,
    ) {
        // Writes a two-vertex line segment, copying positions from the 7-float layout and
        // replacing their colour.
        appendColoredVertex(triangleVertices, a, color, out)
        appendColoredVertex(triangleVertices, b, color, out)
    }

    /** 모서리를 두 대시(0~0.25, 0.5~0.75 구간)로 그린다. */
    private fun appendDashedWireEdge(
        triangleVertices: FloatArray,
        a: Int,
        b: Int,
        color: FloatArray,
        out: MutableList<Float>,
    ) {
        // Example: an edge from (0,0,0) to (1,0,0) yields segments from x = 0 to 0.25 and from 0.5
        // to 0.75, leaving gaps from 0.25 to 0.5 and 0.75 to 1.
        val ia = a * VERTEX_COMPONENTS
        val ib = b * VERTEX_COMPONENTS
        val ax = triangleVertices[ia]
        val ay = triangleVertices[ia + 1]
        val az = triangleVertices[ia + 2]
        val bx = triangleVertices[ib]
        val by = triangleVertices[ib + 1]
        val bz = triangleVertices[ib + 2]
        appendDashSegment(ax, ay, az, bx, by, bz, 0f, 0.25f, color, out)
        appendDashSegment(ax, ay, az, bx, by, bz, 0.5f, 0.75f, color, out)
    }

    private fun appendDashSegment(
        ax: Float,
        ay: Float,
        az: Float,
        bx: Float,
        by: Float,
        bz: Float,
        t0: Float,
        t1: Float,
        color: FloatArray,
        out: MutableList<Float>,
    ) {
        // Appends 14 floats: the points at parameters t0 and t1 by linear interpolation from a to
        // b, each followed by the four colour channels.
        out += ax + (bx - ax) * t0
        out += ay + (by - ay) * t0
        out += az + (bz - az) * t0
        out += color[0]
        out += color[1]
        out += color[2]
        out += color[3]
        out += ax + (bx - ax) * t1
        out += ay + (by - ay) * t1
        out += az + (bz - az) * t1
        out += color[0]
        out += color[1]
        out += color[2]
        out += color[3]
    }

    private fun appendColoredVertex(
        triangleVertices: FloatArray,
        index: Int,
        color: FloatArray,
        out: MutableList<Float>,
    ) {
        val source = index * VERTEX_COMPONENTS
        out += triangleVertices[source]
        out += triangleVertices[source + 1]
        out += triangleVertices[source + 2]
        out += color[0]
        out += color[1]
        out += color[2]
        out += color[3]
    }

    private fun appendVertexComponents(triangleVertices: FloatArray, index: Int, out: MutableList<Float>) {
        val source = index * VERTEX_COMPONENTS
        out += triangleVertices[source]
        out += triangleVertices[source + 1]
        out += triangleVertices[source + 2]
        out += triangleVertices[source + 3]
        out += triangleVertices[source + 4]
        out += triangleVertices[source + 5]
        out += triangleVertices[source + 6]
    }

    private fun edgeKey(a: Int, b: Int): Long {
        val low = minOf(a, b)
        val high = maxOf(a, b)
        return (low.toLong() shl 32) or (high.toLong() and 0xffff_ffffL)
    }

    private fun wireframeLineVertices(
        triangleVertices: FloatArray,
        edgeKeys: Set<Long>,
    ): FloatArray {
        val out = FloatArray(edgeKeys.size * 2 * VERTEX_COMPONENTS)
        var write = 0
        for (key in edgeKeys) {
            val a = (key ushr 32).toInt()
            val b = (key and 0xffff_ffffL).toInt()
            write = appendVertexWithStoredColor(triangleVertices, a, out, write)
            write = appendVertexWithStoredColor(triangleVertices, b, out, write)
        }
        return out
    }

    private fun appendVertexWithStoredColor(
        triangleVertices: FloatArray,
        index: Int,
        out: FloatArray,
        write: Int,
    ): Int {
        val source = index * VERTEX_COMPONENTS
        out[write] = triangleVertices[source]
        out[write + 1] = triangleVertices[source + 1]
        out[write + 2] = triangleVertices[source + 2]
        out[write + 3] = triangleVertices[source + 3]
        out[write + 4] = triangleVertices[source + 4]
        out[write + 5] = triangleVertices[source + 5]
        out[write + 6] = triangleVertices[source + 6]
        return write + VERTEX_COMPONENTS
    }

    private fun rejectedLineVertices(
        linesLocal: FloatArray,
        anchorLocalToWorld: FloatArray,
    ): FloatArray {
        // One output vertex per complete local triple. Finite points are mapped to world with the
        // frozen anchor, non-finite ones pass through unchanged, and every vertex gets the
        // rejected colour.
        val vertexCount = linesLocal.size / POSITION_COMPONENTS
        val out = FloatArray(vertexCount * VERTEX_COMPONENTS)
        val worldTmp = FloatArray(POSITION_COMPONENTS)
        for (i in 0 until vertexCount) {
            val src = i * POSITION_COMPONENTS
            val dst = i * VERTEX_COMPONENTS
            val x = linesLocal[src]
            val y = linesLocal[src + 1]
            val z = linesLocal[src + 2]
            if (x.isFinite() && y.isFinite() && z.isFinite()) {
                AnchorLocalMath.localToWorld(anchorLocalToWorld, x, y, z, worldTmp)
                out[dst] = worldTmp[0]
                out[dst + 1] = worldTmp[1]
                out[dst + 2] = worldTmp[2]
            } else {
                out[dst] = x
                out[dst + 1] = y
                out[dst + 2] = z
            }
            out[dst + 3] = REJECTED_COLOR[0]
            out[dst + 4] = REJECTED_COLOR[1]
            out[dst + 5] = REJECTED_COLOR[2]
            out[dst + 6] = REJECTED_COLOR[3]
        }
        return out
    }

    private fun pruneLocked(
        mesh: MeshSubmap,
        pendingEvicted: MutableList<List<WorldMeshTilePayload>>,
    ) {
        // Two age limits apply: PROVISIONAL records expire after the policy TTL, and any record
        // after staleFrameWindow frames. Long.MAX_VALUE turns the window off by mapping its cutoff
        // to Long.MIN_VALUE, which no lastSeenFrame is below. Example: at frame 100 with a TTL of
        // 30, PROVISIONAL vertices last seen before frame 70 go.
        val ttlFrames = associationPolicy.provisionalTtlFrames
        val provisionalStaleBefore = mesh.frameNumber - ttlFrames
        val absoluteStaleBefore = if (staleFrameWindow == Long.MAX_VALUE) {
            Long.MIN_VALUE
        } else {
            mesh.frameNumber - staleFrameWindow
        }

        val staleVertexKeys = HashSet<VoxelKey>()
        for ((key, vertex) in mesh.vertices) {
            val expiredProvisional = vertex.stability == MeshStabilityState.PROVISIONAL &&
                vertex.lastSeenFrame < provisionalStaleBefore
            val expiredAbsolute = vertex.lastSeenFrame < absoluteStaleBefore
            // STABLE vertices expire only by the absolute window; other non-PROVISIONAL states
            // such as RECONSTRUCTION_ELIGIBLE also expire only by it, since expiredProvisional
            // needs PROVISIONAL.
            val stale = if (vertex.stability == MeshStabilityState.STABLE) {
                expiredAbsolute && staleFrameWindow != Long.MAX_VALUE
            } else {
                expiredProvisional || expiredAbsolute
            }
            if (stale) staleVertexKeys += key
        }

        val afterTTL = mesh.vertices.size - staleVertexKeys.size
        // The vertex cap is applied after the age pass, so already-stale vertices are not counted
        // twice. Survivors are ordered PROVISIONAL first, then oldest lastSeenFrame, then fewest
        // observations, and the overflow is taken from the front. Example: 50,010 survivors with a
        // cap of 50,000 lose the first 10.
        if (afterTTL > maximumVertices) {
            val trimmed = mesh.vertices.entries
                .asSequence()
                .filterNot { it.key in staleVertexKeys }
                .sortedWith(
                    compareBy<MutableMap.MutableEntry<VoxelKey, AccumulatedVertex>> { entry ->
                        if (entry.value.stability == MeshStabilityState.PROVISIONAL) 0 else 1
                    }.thenBy { it.value.lastSeenFrame }
                        .thenBy { it.value.observations },
                )
                .take(afterTTL - maximumVertices)
                .map { it.key }
            staleVertexKeys += trimmed
        }

        if (staleVertexKeys.isNotEmpty()) {
            // Tiles are found from positions before removal, and exported in full, including
            // vertices that stay, before anything is deleted.
            val evictedTiles = staleVertexKeys.mapNotNullTo(LinkedHashSet()) { key ->
                val vertex = mesh.vertices[key] ?: return@mapNotNullTo null
                tileCoordFor(vertex.x, vertex.y, vertex.z)
            }
            if (evictedTiles.isNotEmpty()) {
                pendingEvicted.add(exportTilesLocked(mesh, evictedTiles))
            }
            staleVertexKeys.forEach { mesh.vertices.remove(it) }
            // A tile that still has vertices is re-dirtied so both consumers rebuild it; an
            // emptied tile leaves the dirty sets and is queued for GPU removal.
            for (tile in evictedTiles) {
                val stillPresent = mesh.vertices.values.any { vertex ->
                    tileCoordFor(vertex.x, vertex.y, vertex.z) == tile
                }
                if (stillPresent) {
                    markTileDirty(mesh, tile)
                } else {
                    mesh.dirtyTiles.remove(tile)
                    mesh.gpuDirtyTiles.remove(tile)
                    mesh.pendingGpuRemovals += tile
                }
            }
        }
        // Triangles go when any corner was removed, or by age: STABLE ones only by the absolute
        // window, and every other state, RECONSTRUCTION_ELIGIBLE included, by either limit.
        mesh.triangles.entries.removeAll { (key, triangle) ->
            val hasVertices = mesh.vertices.containsKey(key.first) &&
                mesh.vertices.containsKey(key.second) &&
                mesh.vertices.containsKey(key.third)
            if (!hasVertices) {
                true
            } else if (triangle.stability == MeshStabilityState.STABLE) {
                triangle.lastSeenFrame < absoluteStaleBefore && staleFrameWindow != Long.MAX_VALUE
            } else {
                triangle.lastSeenFrame < provisionalStaleBefore ||
                    triangle.lastSeenFrame < absoluteStaleBefore
            }
        }

        // The triangle cap uses the same ordering as the vertex cap. Owning tiles are exported
        // before removal and then re-dirtied, not queued for GPU removal, since their vertices are
        // untouched.
        if (mesh.triangles.size > maximumTriangles) {
            val overflow = mesh.triangles.size - maximumTriangles
            val victims = mesh.triangles.entries
                .sortedWith(
                    compareBy<MutableMap.MutableEntry<TriangleKey, AccumulatedTriangle>> { entry ->
                        if (entry.value.stability == MeshStabilityState.PROVISIONAL) 0 else 1
                    }.thenBy { it.value.lastSeenFrame }
                        .thenBy { it.value.observations },
                )
                .take(overflow)
            val evictedTileCoords = victims.mapTo(HashSet()) { entry -> tileCoordForKey(entry.key.first) }
            if (evictedTileCoords.isNotEmpty()) {
                pendingEvicted.add(exportTilesLocked(mesh, evictedTileCoords))
            }
            victims.forEach { mesh.triangles.remove(it.key) }
            for (tile in evictedTileCoords) {
                markTileDirty(mesh, tile)
            }
        }
        // Rebuilt on every prune, so the centroid index is refreshed once per add or
        // addObservedPoints call.
        rebuildCentroidIndex(mesh)
    }

    private fun dispatchEvictions(evicted: List<List<WorldMeshTilePayload>>) {
        // Runs outside the lock with one hook call per non-empty batch: per frame at most one
        // batch from the vertex pass and one from the triangle cap.
        val hook = onTilesEvicted ?: return
        for (payloads in evicted) {
            if (payloads.isNotEmpty()) hook(payloads)
        }
    }

    /**
     * floor keeps negative coordinates in their own voxel: with 0.005 m, x = 0.012 gives 2 and x =
     * -0.001 gives -1, not 0.
     */
    private fun voxelKey(x: Float, y: Float, z: Float): VoxelKey =
        VoxelKey(
            floor(x / voxelSizeMeters).toInt(),
            floor(y / voxelSizeMeters).toInt(),
            floor(z / voxelSizeMeters).toInt(),
        )

    private fun tileCoordFor(x: Float, y: Float, z: Float): WorldMeshTileCoord =
        WorldMeshTileStore.tileCoord(x, y, z, tileSizeMeters)

    /**
     * Uses the voxel's centre, so a key maps to one tile even when its vertex sits on a border.
     * Example: index 2 with 0.005 m voxels gives 0.0125 m.
     */
    private fun tileCoordForKey(key: VoxelKey): WorldMeshTileCoord =
        tileCoordFor(
            (key.x + 0.5f) * voxelSizeMeters,
            (key.y + 0.5f) * voxelSizeMeters,
            (key.z + 0.5f) * voxelSizeMeters,
        )

    /**
     * Integer voxel indices in anchor-local space; data class equality lets it serve as a map key.
     */
    internal data class VoxelKey(
        val x: Int,
        val y: Int,
        val z: Int,
    )

    /** epoch별로 분리된 mesh 상태. */
    private class MeshSubmap {
        // Insertion-ordered maps make iteration, and so export, fingerprint and snapshot order,
        // follow first insertion.
        val vertices = LinkedHashMap<VoxelKey, AccumulatedVertex>()
        val triangles = LinkedHashMap<TriangleKey, AccumulatedTriangle>()
        // Buckets hold keys only; an entry can point at a removed triangle, which callers skip,
        // until the next rebuild.
        val trianglesByCentroid = HashMap<VoxelKey, ArrayList<TriangleKey>>()
        val dirtyTiles = LinkedHashSet<WorldMeshTileCoord>()
        val gpuDirtyTiles = LinkedHashSet<WorldMeshTileCoord>()
        // Tiles emptied by pruning or unloading, waiting to be reported by the next consuming
        // freeze.
        val pendingGpuRemovals = LinkedHashSet<WorldMeshTileCoord>()
        // Each submap has its own frame clock, so epochs age independently.
        var frameNumber: Long = 0L
        var anchorLocalToWorld: FloatArray = AnchorLocalMath.identity()
        var anchorWorldToLocal: FloatArray = AnchorLocalMath.identity()
        var hasAnchor: Boolean = false
    }

    /**
     * associationAttempt and residualReject are 0 or 1 per vertex and are summed into the frame
     * totals; a null key means the observation was rejected.
     */
    private data class FuseResult(
        val key: VoxelKey?,
        val associationAttempt: Int,
        val residualReject: Int,
        val stableCandidate: VertexUpdateCandidate? = null,
    )

    /**
     * Observation held for a STABLE vertex, with the raw sample and clamped confidence, until
     * commitStableVertexCandidate applies it.
     */
    private data class VertexUpdateCandidate(
        val key: VoxelKey,
        val x: Float,
        val y: Float,
        val z: Float,
        val nx: Float,
        val ny: Float,
        val nz: Float,
        val hasNormal: Boolean,
        val confidence: Float,
    )

    /**
     * Ordered triple, so equality depends on corner order.
     */
    private data class TriangleKey(
        val first: VoxelKey,
        val second: VoxelKey,
        val third: VoxelKey,
    )

    /**
     * Position is in anchor-local metres, and observations doubles as the running-average weight,
     * capped at 8 by fusion, commits and import merges; a freshly imported vertex keeps the
     * payload's count, at least 1.
     */
    internal data class AccumulatedVertex(
        var x: Float,
        var y: Float,
        var z: Float,
        var observations: Int,
        var lastSeenFrame: Long,
        var normalX: Float = 0f,
        var normalY: Float = 0f,
        var normalZ: Float = 0f,
        var hasNormal: Boolean = false,
        var confidence: Float = 1.0f,
        var positionVariance: Float = 0f,
        var stability: MeshStabilityState = MeshStabilityState.PROVISIONAL,
    )

    /**
     * The normal is set at creation or import and not recomputed as corners move; the duplicate
     * search compares against it.
     */
    internal data class AccumulatedTriangle(
        val first: VoxelKey,
        val second: VoxelKey,
        val third: VoxelKey,
        var observations: Int,
        var lastSeenFrame: Long,
        var normalX: Float = 0f,
        var normalY: Float = 0f,
        var normalZ: Float = 0f,
        var stability: MeshStabilityState = MeshStabilityState.PROVISIONAL,
        var qualityEvidence: TriangleQualityEvidence = TriangleQualityEvidence(),
    )

    /**
     * Copy produced under the lock; consumeGpuDirty records whether the GPU dirty and removal sets
     * were drained into it.
     */
    private class FrozenMesh(
        val vertices: LinkedHashMap<VoxelKey, AccumulatedVertex>,
        val triangles: LinkedHashMap<TriangleKey, AccumulatedTriangle>,
        val rejectedLines: FloatArray,
        val dirtyGpuTiles: Set<WorldMeshTileCoord>,
        val removedGpuTiles: List<WorldMeshTileCoord>,
        val consumeGpuDirty: Boolean,
        val residentTileCount: Int,
        val triangleLodStride: Int,
        val anchorLocalToWorld: FloatArray,
    )

    companion object {
        // Caps running-average weights and observation counts, after which updates behave like a
        // fixed-rate moving average.
        private const val MAXIMUM_AVERAGE_WEIGHT = 8
        // Each point in addObservedPoints is x, y, z, confidence.
        private const val POINT_COMPONENTS = 4
        private const val POSITION_COMPONENTS = 3
        // Width of a snapshot vertex: three world coordinates followed by four colour channels.
        const val VERTEX_COMPONENTS = 7

        private val STABLE_COLOR = LIVE_MESH_DISPLAY_SHELL_COLOR
        private val PROVISIONAL_COLOR = LIVE_MESH_DISPLAY_SHELL_COLOR
        private val REJECTED_COLOR = floatArrayOf(1f, 0.25f, 0.22f, 0.55f)
    }
}
