/*
 * Accumulates per-voxel surface evidence in world space, either from a meshed depth grid (ingest)
 * or from a flat point list (ingestObservedPoints). For grid frames, valid triangles are joined
 * into connected components across shared edges. The set may be narrowed to one component around a
 * seed vertex. Each component's vertices are averaged into fine voxel contributions. Components
 * are keyed by a coarse cell and a normal bin, and buffered until the key has been seen in enough
 * distinct source frames. The buffered frames are then replayed in source-id order into
 * VoxelAccumulator instances. A shared ingestSequence drives stale eviction, and every call
 * returns a snapshot of all voxels sorted by key.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * All state lives in unsynchronized LinkedHashMaps mutated by every ingest call, so calls from
 * several threads would race on them.
 */
internal class WorldSurfaceEvidenceModel(
    private val configuration: WorldSurfaceEvidenceConfiguration = WorldSurfaceEvidenceConfiguration(),
) {
    /**
     * Fine voxel cells that already carry evidence. Capacity eviction picks by lastSeenSequence,
     * and snapshots sort by key, so insertion order here does not affect output.
     */
    private val voxels = LinkedHashMap<WorldVoxelKey, VoxelAccumulator>()
    /**
     * Per component key, the contributions from each source frame that has not yet been applied to
     * voxels.
     */
    private val pendingComponents = LinkedHashMap<ComponentKey, PendingComponent>()
    /**
     * Maps each mature component key to the ingestSequence of its last observation. Later
     * observations of a mature key are applied to voxels at once.
     */
    private val matureComponents = LinkedHashMap<ComponentKey, Long>()
    /**
     * Used as an insertion-ordered set. Once capacity is exceeded the oldest id is dropped, and
     * from then on that id is no longer recognised as a duplicate.
     */
    private val processedSourceFrames = LinkedHashMap<Long, Unit>()
    /**
     * Advances on every ingest or ingestObservedPoints call that passes its require checks,
     * including untracked and duplicate frames. Stale windows are therefore counted in calls, not
     * in accepted frames.
     */
    private var ingestSequence = 0L

    /**
     * Clears every map and the sequence counter. The configuration is kept.
     */
    fun reset() {
        voxels.clear()
        pendingComponents.clear()
        matureComponents.clear()
        processedSourceFrames.clear()
        ingestSequence = 0L
    }

    fun ingest(frame: WorldEvidenceFrame): WorldEvidenceSnapshot {
        // Validation runs before the sequence advances, so a frame that throws leaves all state,
        // including ingestSequence, untouched.
        frame.validate()
        ingestSequence += 1
        // Eviction runs before the tracking check, so state keeps ageing even while tracking is
        // lost.
        evictStaleState()

        if (!frame.trackingValid ||
            !frame.poseValid ||
            !frame.cameraWorldPosition.isFinite()
        ) {
            // The source id is not recorded here, so the same id can still be ingested later once
            // tracking is valid.
            return snapshot(trackingAccepted = false)
        }

        if (processedSourceFrames.containsKey(frame.sourceFrameId)) {
            // A repeated id adds nothing and only reports the current voxels and counts.
            return snapshot(duplicateSourceFrame = true, trackingAccepted = true)
        }
        rememberSourceFrame(frame.sourceFrameId)

        val triangles = buildTriangles(frame)
        val components = buildComponents(triangles)
        // When the selector returns null, selectComponents keeps every component. Otherwise it
        // keeps at most one.
        val seed = SurfaceSeedSelector.select(frame)
        val candidates = selectComponents(components, seed)
        var rejectedTiny = 0
        var accepted = 0
        var contributions = 0
        var reobservations = 0
        val selectedTriangles = mutableListOf<Short>()

        candidates.forEach { component ->
            if (component.triangles.size < configuration.minimumComponentTriangles) {
                rejectedTiny += 1
                return@forEach
            }
            val key = componentKey(component, frame)
            val componentContributions = componentContributions(component, frame)
            // A mature key applies this frame's contributions directly and refreshes its last-seen
            // sequence.
            if (matureComponents.containsKey(key)) {
                val applied = applyContributions(
                    sourceFrameId = frame.sourceFrameId,
                    cameraPosition = frame.cameraWorldPosition,
                    contributions = componentContributions,
                )
                contributions += applied.appliedCount
                reobservations += applied.reobservedCount
                matureComponents[key] = ingestSequence
                accepted += 1
                appendOutputTriangles(component, selectedTriangles)
                return@forEach
            }

            // A component only becomes mature once it has been seen in enough distinct source frames.
            val pending = pendingComponents.getOrPut(key) {
                PendingComponent(lastSeenSequence = ingestSequence)
            }
            pending.lastSeenSequence = ingestSequence
            // Duplicate source ids are rejected earlier, so a second entry for the same id only
            // arises when two components in one frame map to the same key. In that case the first
            // one is kept.
            pending.frames.putIfAbsent(
                frame.sourceFrameId,
                PendingFrame(
                    cameraPosition = frame.cameraWorldPosition,
                    contributions = componentContributions,
                ),
            )
            // Example with a threshold of 3: frames 10 and 12 are buffered, and frame 15 fills the
            // third slot. All three are replayed as 10, 12, 15. Sorting matters because
            // VoxelAccumulator.update rejects ids not greater than its last one. Replayed entries
            // are stamped with the current ingestSequence.
            if (pending.frames.size >= configuration.minimumComponentSourceFrames) {
                pending.frames.entries
                    .sortedBy { it.key }
                    .forEach { observation ->
                        val applied = applyContributions(
                            sourceFrameId = observation.key,
                            cameraPosition = observation.value.cameraPosition,
                            contributions = observation.value.contributions,
                        )
                        contributions += applied.appliedCount
                        reobservations += applied.reobservedCount
                    }
                pendingComponents.remove(key)
                matureComponents[key] = ingestSequence
                accepted += 1
                appendOutputTriangles(component, selectedTriangles)
            }
        }

        // Capacity eviction runs after this frame's voxels are added. Because the least recently
        // seen voxels go first, the new voxels are the last to be removed.
        evictCapacity()
        return snapshot(
            selectedTriangleIndices = selectedTriangles.toShortArray(),
            selectedSeedVertexIndex = seed,
            inputComponentCount = components.size,
            acceptedComponentCount = accepted,
            rejectedTinyComponentCount = rejectedTiny,
            evidenceContributionCount = contributions,
            reobservedContributionCount = reobservations,
            trackingAccepted = true,
        )
    }

    /**
     * Consumes packed x, y, z, confidence quadruples with no component building and no maturity
     * gating. Every usable point reaches the voxels in this same call. Unlike ingest, the source
     * id is not required to be positive.
     */
    fun ingestObservedPoints(
        sourceFrameId: Long,
        points: FloatArray,
        cameraWorldPosition: WorldPoint3,
        trackingValid: Boolean,
    ): WorldEvidenceSnapshot {
        // A trailing partial point throws before the sequence advances.
        require(points.size % POINT_COMPONENTS == 0)
        ingestSequence += 1
        evictStaleState()
        if (!trackingValid || !cameraWorldPosition.isFinite()) {
            return snapshot(trackingAccepted = false)
        }
        if (processedSourceFrames.containsKey(sourceFrameId)) {
            return snapshot(duplicateSourceFrame = true, trackingAccepted = true)
        }
        rememberSourceFrame(sourceFrameId)

        val frameVoxels = LinkedHashMap<WorldVoxelKey, FrameContributionAccumulator>()
        var offset = 0
        while (offset < points.size) {
            val position = WorldPoint3(
                x = points[offset],
                y = points[offset + 1],
                z = points[offset + 2],
            )
            val rawConfidence = points[offset + 3]
            // The abs check rejects NaN and infinite confidence. Zero or negative confidence drops
            // the point.
            if (position.isFinite() &&
                abs(rawConfidence) <= Float.MAX_VALUE &&
                rawConfidence > 0f
            ) {
                // The point's normal is the direction from the point toward the camera. When
                // normalized yields null, the point is skipped.
                val normal = normalized(
                    WorldPoint3(
                        x = cameraWorldPosition.x - position.x,
                        y = cameraWorldPosition.y - position.y,
                        z = cameraWorldPosition.z - position.z,
                    ),
                )
                if (normal != null) {
                    val key = worldVoxelKey(position, configuration.voxelSizeMeters)
                    frameVoxels.getOrPut(key) { FrameContributionAccumulator() }.add(
                        position = position,
                        normal = normal,
                        confidence = (rawConfidence.coerceIn(0f, 1f) * 255f).roundToInt(),
                    )
                }
            }
            offset += POINT_COMPONENTS
        }

        // One averaged contribution per voxel, in the order each voxel was first hit.
        val contributions = frameVoxels.map { (key, value) -> value.toContribution(key) }
        val applied = applyContributions(sourceFrameId, cameraWorldPosition, contributions)
        evictCapacity()
        // The whole point set is reported as a single component, counted as accepted when at least
        // one voxel took the update.
        return snapshot(
            inputComponentCount = if (contributions.isEmpty()) 0 else 1,
            acceptedComponentCount = if (applied.appliedCount == 0) 0 else 1,
            evidenceContributionCount = applied.appliedCount,
            reobservedContributionCount = applied.reobservedCount,
            duplicateSourceFrame = false,
            trackingAccepted = true,
        )
    }

    /**
     * Reports trackingAccepted false and zero per-call counts. Only the voxel list, the pending
     * count and the mature count reflect stored state.
     */
    fun snapshot(): WorldEvidenceSnapshot = snapshot(trackingAccepted = false)

    /**
     * Each require throws IllegalArgumentException. Indices are read as unsigned 16-bit values, so
     * a short of -1 means vertex 65535. A grid larger than 65536 vertices can therefore never be
     * fully addressed.
     */
    private fun WorldEvidenceFrame.validate() {
        require(sourceFrameId > 0L)
        require(gridRows >= 1)
        require(gridColumns >= 1)
        require(positions.size == gridRows * gridColumns * POSITION_COMPONENTS)
        require(triangleIndices.size % TRIANGLE_VERTEX_COUNT == 0)
        require(vertexConfidence == null || vertexConfidence.size == gridRows * gridColumns)
        require(stableDepthMask == null || stableDepthMask.size == gridRows * gridColumns)
        vertexConfidence?.forEach { confidence ->
            require(confidence in 0..MAXIMUM_CONFIDENCE)
        }
        triangleIndices.forEach { index ->
            require(index.toInt() and UNSIGNED_SHORT_MASK < gridRows * gridColumns)
        }
    }

    /**
     * A triangle is dropped when any vertex yields a null point or the normal is null. inputOrder
     * is the triangle's index in the original index array, so it stays stable when earlier
     * triangles are dropped. cameraDepthMeters is the distance from the centroid to the camera.
     */
    private fun buildTriangles(frame: WorldEvidenceFrame): List<TriangleRecord> {
        val output = ArrayList<TriangleRecord>(frame.triangleIndices.size / TRIANGLE_VERTEX_COUNT)
        var offset = 0
        while (offset < frame.triangleIndices.size) {
            val a = frame.triangleIndices[offset].toInt() and UNSIGNED_SHORT_MASK
            val b = frame.triangleIndices[offset + 1].toInt() and UNSIGNED_SHORT_MASK
            val c = frame.triangleIndices[offset + 2].toInt() and UNSIGNED_SHORT_MASK
            val p0 = point(frame.positions, a)
            if (p0 != null) {
                val p1 = point(frame.positions, b)
                if (p1 != null) {
                    val p2 = point(frame.positions, c)
                    if (p2 != null) {
                        val normal = triangleNormal(p0, p1, p2)
                        if (normal != null) {
                            val centroid = WorldPoint3(
                                x = (p0.x + p1.x + p2.x) / 3f,
                                y = (p0.y + p1.y + p2.y) / 3f,
                                z = (p0.z + p1.z + p2.z) / 3f,
                            )
                            output += TriangleRecord(
                                first = a,
                                second = b,
                                third = c,
                                normal = normal,
                                centroid = centroid,
                                cameraDepthMeters = distance(centroid, frame.cameraWorldPosition),
                                inputOrder = offset / TRIANGLE_VERTEX_COUNT,
                            )
                        }
                    }
                }
            }
            offset += TRIANGLE_VERTEX_COUNT
        }
        return output
    }

    /**
     * Each edge key collects the triangles seen so far. A new triangle is tested against every
     * earlier triangle on that edge and then appended. Continuity is only checked between direct
     * neighbours, but joins are transitive. A chain of small steps can therefore merge triangles
     * whose depths or normals differ widely.
     */
    private fun buildComponents(triangles: List<TriangleRecord>): List<SurfaceComponent> {
        if (triangles.isEmpty()) return emptyList()
        val union = UnionFind(triangles.size)
        val edgeMap = HashMap<Long, MutableList<Int>>(triangles.size * 2)
        // Triangles sharing an edge are joined when depth and orientation are continuous.
        triangles.forEachIndexed { index, triangle ->
            triangle.edges().forEach { edge ->
                val list = edgeMap.getOrPut(edge) { ArrayList(1) }
                list.forEach { neighbor ->
                    if (componentsContinuous(triangle, triangles[neighbor])) {
                        union.join(index, neighbor)
                    }
                }
                list += index
            }
        }

        val grouped = LinkedHashMap<Int, MutableList<TriangleRecord>>()
        triangles.indices.forEach { index ->
            grouped.getOrPut(union.root(index)) { mutableListOf() } += triangles[index]
        }
        // Each root is the smallest triangle index in its set (see UnionFind.join). Sorting by
        // root therefore orders components by their first surviving triangle.
        return grouped.map { (root, members) ->
            SurfaceComponent(root, members.sortedBy { it.inputOrder })
        }.sortedBy { component -> component.root }
    }

    /**
     * Both limits must hold. For example, with a 0.05 m depth limit, depths of 1.00 and 1.04 pass,
     * while 1.00 and 1.06 stay separate whatever their normals.
     */
    private fun componentsContinuous(
        a: TriangleRecord,
        b: TriangleRecord,
    ): Boolean = abs(a.cameraDepthMeters - b.cameraDepthMeters) <=
        configuration.componentDepthContinuityMeters &&
        dot(a.normal, b.normal) >= configuration.componentMinimumNormalDot

    /**
     * With a seed, at most one component survives: the largest by triangle count among those
     * containing the seed vertex, with ties going to the smaller root. If no component holds the
     * seed, the list is empty and nothing is accepted this frame.
     */
    private fun selectComponents(
        components: List<SurfaceComponent>,
        seed: Int?,
    ): List<SurfaceComponent> {
        if (seed == null) return components
        return components
            .filter { component -> component.triangles.any { triangle -> triangle.contains(seed) } }
            .sortedWith(
                compareByDescending<SurfaceComponent> { it.triangles.size }
                    .thenBy { it.root },
            )
            .firstOrNull()
            ?.let(::listOf)
            ?: emptyList()
    }

    /**
     * The center is the mean of each distinct vertex position. The normal is the unweighted sum of
     * triangle unit normals, falling back to +Z when that sum cannot be normalized. A surface
     * whose center drifts across a coarse cell boundary, or whose normal changes bin, gets a new
     * key and starts pending again.
     */
    private fun componentKey(
        component: SurfaceComponent,
        frame: WorldEvidenceFrame,
    ): ComponentKey {
        val vertices = component.vertexIndices()
        val center = averagePoint(vertices.mapNotNull { point(frame.positions, it) })
        var normalX = 0.0
        var normalY = 0.0
        var normalZ = 0.0
        component.triangles.forEach { triangle ->
            normalX += triangle.normal.x.toDouble()
            normalY += triangle.normal.y.toDouble()
            normalZ += triangle.normal.z.toDouble()
        }
        val normal = normalized(
            WorldPoint3(normalX.toFloat(), normalY.toFloat(), normalZ.toFloat()),
        ) ?: WorldPoint3(0f, 0f, 1f)
        val voxel = worldVoxelKey(center, configuration.componentKeySizeMeters)
        return ComponentKey(
            x = voxel.x,
            y = voxel.y,
            z = voxel.z,
            normalBin = directionBin(normal),
        )
    }

    /**
     * Each vertex normal is the normalized sum of the normals of the component triangles that use
     * that vertex. Vertices are visited in ascending index order and averaged per fine voxel. The
     * result is sorted by x, y, z, so replay order does not depend on hash ordering.
     */
    private fun componentContributions(
        component: SurfaceComponent,
        frame: WorldEvidenceFrame,
    ): List<FrameVoxelContribution> {
        val normalSums = HashMap<Int, MutableVector>()
        component.triangles.forEach { triangle ->
            triangle.vertexIndices().forEach { vertexIndex ->
                normalSums.getOrPut(vertexIndex) { MutableVector() }.add(triangle.normal)
            }
        }

        val frameVoxels = LinkedHashMap<WorldVoxelKey, FrameContributionAccumulator>()
        component.vertexIndices().sorted().forEach { vertexIndex ->
            val position = point(frame.positions, vertexIndex) ?: return@forEach
            val sum = normalSums[vertexIndex] ?: return@forEach
            val normal = sum.toNormalized() ?: return@forEach
            val key = worldVoxelKey(position, configuration.voxelSizeMeters)
            frameVoxels.getOrPut(key) { FrameContributionAccumulator() }.add(
                position = position,
                normal = normal,
                confidence = frame.vertexConfidence?.get(vertexIndex),
            )
        }
        return frameVoxels
            .entries
            .sortedWith(compareBy({ it.key.x }, { it.key.y }, { it.key.z }))
            .map { (key, value) -> value.toContribution(key) }
    }

    private fun applyContributions(
        sourceFrameId: Long,
        cameraPosition: WorldPoint3,
        contributions: List<FrameVoxelContribution>,
    ): AppliedContributionStats {
        var applied = 0
        var reobserved = 0
        contributions.forEach { contribution ->
            val existing = voxels[contribution.key]
            val accumulator = voxels.getOrPut(contribution.key) {
                VoxelAccumulator(contribution.key)
            }
            val acceptedContribution = accumulator.update(
                sourceFrameId = sourceFrameId,
                sequence = ingestSequence,
                contribution = contribution,
                cameraPosition = cameraPosition,
            )
            // A contribution is refused when its source id is not newer than the voxel's last id.
            // This happens, for example, when an older pending frame is replayed into a voxel that
            // a later mature frame has already updated.
            if (acceptedContribution) {
                applied += 1
                if (existing != null) reobserved += 1
            }
        }
        return AppliedContributionStats(applied, reobserved)
    }

    private fun appendOutputTriangles(
        component: SurfaceComponent,
        output: MutableList<Short>,
    ) {
        // The cap spans all components in one frame. For example, with a cap of 100 and 90
        // triangles already written, only the first 10 triangles of this component, in input
        // order, are added.
        val remaining = configuration.maximumOutputTriangles - output.size / TRIANGLE_VERTEX_COUNT
        if (remaining <= 0) return
        component.triangles.take(remaining).forEach { triangle ->
            output += triangle.first.toShort()
            output += triangle.second.toShort()
            output += triangle.third.toShort()
        }
    }

    private fun rememberSourceFrame(sourceFrameId: Long) {
        processedSourceFrames[sourceFrameId] = Unit
        while (processedSourceFrames.size > configuration.sourceFrameHistoryCapacity) {
            processedSourceFrames.remove(processedSourceFrames.keys.first())
        }
    }

    private fun evictStaleState() {
        // Long.MAX_VALUE switches off voxel staleness and skips the scan. The component window has
        // no such switch. Example: with a window of 30 at sequence 100, anything last seen before
        // 70 is removed.
        if (configuration.staleVoxelFrameWindow != Long.MAX_VALUE) {
            val oldest = ingestSequence - configuration.staleVoxelFrameWindow
            voxels.entries.removeAll { (_, accumulator) ->
                accumulator.lastSeenSequence < oldest
            }
        }
        val oldestComponent = ingestSequence - configuration.staleComponentFrameWindow
        pendingComponents.entries.removeAll { (_, pending) ->
            pending.lastSeenSequence < oldestComponent
        }
        matureComponents.entries.removeAll { (_, lastSeen) -> lastSeen < oldestComponent }
    }

    /**
     * Each removal rescans the map for the smallest last-seen sequence. Ties are broken by key
     * fields, so the victim does not depend on map order.
     */
    private fun evictCapacity() {
        while (voxels.size > configuration.maximumVoxels) {
            val oldest = voxels.values.minWithOrNull(
                compareBy<VoxelAccumulator> { it.lastSeenSequence }
                    .thenBy { it.key.x }
                    .thenBy { it.key.y }
                    .thenBy { it.key.z },
            ) ?: break
            voxels.remove(oldest.key)
        }
        while (pendingComponents.size > configuration.maximumPendingComponents) {
            val oldest = pendingComponents.entries.minWithOrNull(
                compareBy<Map.Entry<ComponentKey, PendingComponent>> { it.value.lastSeenSequence }
                    .thenBy { it.key.x }
                    .thenBy { it.key.y }
                    .thenBy { it.key.z }
                    .thenBy { it.key.normalBin },
            ) ?: break
            pendingComponents.remove(oldest.key)
        }
        while (matureComponents.size > configuration.maximumMatureComponents) {
            val oldest = matureComponents.entries.minWithOrNull(
                compareBy<Map.Entry<ComponentKey, Long>> { it.value }
                    .thenBy { it.key.x }
                    .thenBy { it.key.y }
                    .thenBy { it.key.z }
                    .thenBy { it.key.normalBin },
            ) ?: break
            matureComponents.remove(oldest.key)
        }
    }

    /**
     * The pending count default reads the live map size at call time.
     */
    private fun snapshot(
        selectedTriangleIndices: ShortArray = ShortArray(0),
        selectedSeedVertexIndex: Int? = null,
        inputComponentCount: Int = 0,
        acceptedComponentCount: Int = 0,
        rejectedTinyComponentCount: Int = 0,
        pendingTransientComponentCount: Int = pendingComponents.size,
        evidenceContributionCount: Int = 0,
        reobservedContributionCount: Int = 0,
        duplicateSourceFrame: Boolean = false,
        trackingAccepted: Boolean,
    ): WorldEvidenceSnapshot = WorldEvidenceSnapshot(
        voxels = voxels.values
            .sortedWith(compareBy({ it.key.x }, { it.key.y }, { it.key.z }))
            .map { accumulator -> accumulator.snapshot() },
        selectedTriangleIndices = selectedTriangleIndices,
        selectedSeedVertexIndex = selectedSeedVertexIndex,
        inputComponentCount = inputComponentCount,
        acceptedComponentCount = acceptedComponentCount,
        rejectedTinyComponentCount = rejectedTinyComponentCount,
        pendingTransientComponentCount = pendingTransientComponentCount,
        matureComponentCount = matureComponents.size,
        evidenceContributionCount = evidenceContributionCount,
        reobservedContributionCount = reobservedContributionCount,
        duplicateSourceFrame = duplicateSourceFrame,
        trackingAccepted = trackingAccepted,
    )

    /**
     * Merges contributions from strictly increasing source ids into running statistics for one
     * fine voxel.
     */
    internal class VoxelAccumulator(
        val key: WorldVoxelKey,
    ) {
        private var observationCount = 0
        var lastSeenSequence = 0L
            private set

        private var meanX = 0.0
        private var meanY = 0.0
        private var meanZ = 0.0
        private var positionM2 = 0.0
        private var normalSumX = 0.0
        private var normalSumY = 0.0
        private var normalSumZ = 0.0
        private var minimumConfidence: Int? = null
        private var maximumConfidence: Int? = null
        private var confidenceSum = 0.0
        private var confidenceCount = 0
        // One bit per view direction bin. 1L shl n uses only the low six bits of n, so only bins
        // 0..63 map to distinct bits.
        private var viewDirectionMask = 0L
        // The angle is measured only against this first view, not between every pair. Views 30
        // degrees to either side of the first therefore give 30, not 60.
        private var firstViewDirection: WorldPoint3? = null
        private var maximumViewAngleRadians = 0.0
        // The baseline, like the view angle, is measured only from the first camera position.
        private var firstCameraPosition: WorldPoint3? = null
        private var maximumCameraBaselineMeters = 0.0
        private var lastSourceFrameId = Long.MIN_VALUE

        fun update(
            sourceFrameId: Long,
            sequence: Long,
            contribution: FrameVoxelContribution,
            cameraPosition: WorldPoint3,
        ): Boolean {
            // Starting at Long.MIN_VALUE lets the first contribution through. Equal or older ids
            // are refused and leave every statistic unchanged.
            if (sourceFrameId <= lastSourceFrameId) return false
            observationCount += 1
            // Running mean and squared deviation sum (Welford) of the observed positions.
            val position = contribution.position
            val deltaX = position.x - meanX
            val deltaY = position.y - meanY
            val deltaZ = position.z - meanZ
            meanX += deltaX / observationCount.toDouble()
            meanY += deltaY / observationCount.toDouble()
            meanZ += deltaZ / observationCount.toDouble()
            val deltaXAfter = position.x - meanX
            val deltaYAfter = position.y - meanY
            val deltaZAfter = position.z - meanZ
            // Example with x values 0 then 2: after the second update the mean is 1 and M2 gains 2
            // times 1, giving 2. The snapshot then shows a sample variance of 2 and a residual RMS
            // of sqrt(2/2), which is 1.
            positionM2 += deltaX * deltaXAfter + deltaY * deltaYAfter + deltaZ * deltaZAfter

            normalSumX += contribution.normal.x.toDouble()
            normalSumY += contribution.normal.y.toDouble()
            normalSumZ += contribution.normal.z.toDouble()

            // Minimum and maximum use the rounded, clamped byte value. The sum and the mean keep
            // the unrounded average.
            contribution.confidence?.let { confidence ->
                confidenceSum += confidence
                confidenceCount += 1
                val byte = confidence.roundToInt().coerceIn(0, MAXIMUM_CONFIDENCE)
                minimumConfidence = minimumConfidence?.let { min(it, byte) } ?: byte
                maximumConfidence = maximumConfidence?.let { max(it, byte) } ?: byte
            }

            val view = normalized(
                WorldPoint3(
                    x = cameraPosition.x - position.x,
                    y = cameraPosition.y - position.y,
                    z = cameraPosition.z - position.z,
                ),
            )
            if (view != null) {
                viewDirectionMask = viewDirectionMask or (1L shl directionBin(view))
                val firstView = firstViewDirection
                if (firstView == null) {
                    firstViewDirection = view
                } else {
                    maximumViewAngleRadians = max(
                        maximumViewAngleRadians,
                        acos(dot(firstView, view).coerceIn(-1f, 1f).toDouble()),
                    )
                }
            }
            val firstCamera = firstCameraPosition
            if (firstCamera == null) {
                firstCameraPosition = cameraPosition
            } else {
                maximumCameraBaselineMeters = max(
                    maximumCameraBaselineMeters,
                    distance(firstCamera, cameraPosition).toDouble(),
                )
            }

            lastSourceFrameId = sourceFrameId
            lastSeenSequence = sequence
            return true
        }

        fun snapshot(): WorldVoxelEvidence {
            // The length of the summed unit normals divided by the count gives normalConsistency.
            // It is 1 when every normal agrees and 0 for two opposite normals.
            val normalAverageLength = sqrt(
                normalSumX * normalSumX +
                    normalSumY * normalSumY +
                    normalSumZ * normalSumZ,
            )
            val normal = normalized(
                WorldPoint3(
                    normalSumX.toFloat(),
                    normalSumY.toFloat(),
                    normalSumZ.toFloat(),
                ),
            ) ?: WorldPoint3(0f, 0f, 1f)
            // Sample variance divides by n-1. A single observation reports 0, not a division by
            // zero.
            val sampleVariance = if (observationCount > 1) {
                positionM2 / (observationCount - 1).toDouble()
            } else {
                0.0
            }
            return WorldVoxelEvidence(
                key = key,
                meanPosition = WorldPoint3(meanX.toFloat(), meanY.toFloat(), meanZ.toFloat()),
                meanNormal = normal,
                observationCount = observationCount,
                meanConfidence = if (confidenceCount == 0) null else confidenceSum / confidenceCount,
                minimumConfidence = minimumConfidence,
                maximumConfidence = maximumConfidence,
                positionVarianceSquareMeters = sampleVariance,
                positionResidualRmsMeters = sqrt((positionM2 / max(1, observationCount).toDouble())
                    .coerceAtLeast(0.0)),
                normalConsistency = (
                    normalAverageLength / max(1, observationCount).toDouble()
                ).coerceIn(0.0, 1.0),
                viewDirectionBinCount = viewDirectionMask.countOneBits(),
                maximumViewAngleDegrees = maximumViewAngleRadians * 180.0 / PI,
                maximumCameraBaselineMeters = maximumCameraBaselineMeters,
                lastSourceFrameId = lastSourceFrameId,
            )
        }
    }

    /**
     * Averages the points or vertices that fall into one voxel within a single frame, before
     * anything touches the persistent voxel.
     */
    private class FrameContributionAccumulator {
        private var sampleCount = 0
        private val position = MutableVector()
        private val normal = MutableVector()
        private var confidenceSum = 0.0
        private var confidenceCount = 0

        fun add(
            position: WorldPoint3,
            normal: WorldPoint3,
            confidence: Int?,
        ) {
            this.position.add(position)
            this.normal.add(normal)
            sampleCount += 1
            confidence?.let {
                confidenceSum += it.toDouble()
                confidenceCount += 1
            }
        }

        /**
         * Always created through getOrPut and immediately given one add, so sampleCount is at
         * least 1 and dividedBy cannot fail. The normal falls back to +Z.
         */
        fun toContribution(key: WorldVoxelKey): FrameVoxelContribution = FrameVoxelContribution(
            key = key,
            position = position.dividedBy(sampleCount),
            normal = normal.toNormalized() ?: WorldPoint3(0f, 0f, 1f),
            confidence = if (confidenceCount == 0) null else confidenceSum / confidenceCount,
        )
    }

    /**
     * confidence is a per-frame mean on the 0..255 scale, or null when no sample carried one.
     */
    internal data class FrameVoxelContribution(
        val key: WorldVoxelKey,
        val position: WorldPoint3,
        val normal: WorldPoint3,
        val confidence: Double?,
    )

    /**
     * Sums in Float, unlike the Double sums in VoxelAccumulator.
     */
    private class MutableVector {
        private var x = 0f
        private var y = 0f
        private var z = 0f

        fun add(value: WorldPoint3) {
            x += value.x
            y += value.y
            z += value.z
        }

        fun dividedBy(divisor: Int): WorldPoint3 {
            require(divisor > 0)
            return WorldPoint3(x / divisor, y / divisor, z / divisor)
        }

        fun toNormalized(): WorldPoint3? = normalized(WorldPoint3(x, y, z))
    }

    internal data class TriangleRecord(
        val first: Int,
        val second: Int,
        val third: Int,
        val normal: WorldPoint3,
        val centroid: WorldPoint3,
        val cameraDepthMeters: Float,
        val inputOrder: Int,
    ) {
        fun contains(vertexIndex: Int): Boolean =
            first == vertexIndex || second == vertexIndex || third == vertexIndex

        fun vertexIndices(): IntArray = intArrayOf(first, second, third)

        /**
         * Whether a shared edge traversed in opposite directions yields the same key depends on
         * edgeKey.
         */
        fun edges(): LongArray = longArrayOf(
            edgeKey(first, second),
            edgeKey(second, third),
            edgeKey(third, first),
        )
    }

    internal data class SurfaceComponent(
        val root: Int,
        val triangles: List<TriangleRecord>,
    ) {
        /**
         * A set, so vertices shared between triangles are counted once in averages and
         * contributions.
         */
        fun vertexIndices(): Set<Int> = buildSet {
            triangles.forEach { triangle -> addAll(triangle.vertexIndices().toList()) }
        }
    }

    internal data class ComponentKey(
        val x: Int,
        val y: Int,
        val z: Int,
        val normalBin: Int,
    )

    /**
     * frames is keyed by source id and replayed in ascending id order when the key matures.
     */
    internal data class PendingComponent(
        var lastSeenSequence: Long,
        val frames: LinkedHashMap<Long, PendingFrame> = LinkedHashMap(),
    )

    internal data class PendingFrame(
        val cameraPosition: WorldPoint3,
        val contributions: List<FrameVoxelContribution>,
    )

    private data class AppliedContributionStats(
        val appliedCount: Int,
        val reobservedCount: Int,
    )

    private class UnionFind(size: Int) {
        private val parent = IntArray(size) { it }

        fun root(value: Int): Int {
            var current = value
            while (parent[current] != current) {
                // Path halving: each visited node is pointed at its grandparent, shortening later
                // searches.
                parent[current] = parent[parent[current]]
                current = parent[current]
            }
            return current
        }

        /**
         * The higher root is always attached under the lower one, so a set's root is its smallest
         * index. buildComponents relies on this for stable component ids and ordering.
         */
        fun join(a: Int, b: Int) {
            val rootA = root(a)
            val rootB = root(b)
            if (rootA == rootB) return
            val low = min(rootA, rootB)
            val high = max(rootA, rootB)
            parent[high] = low
        }
    }

    companion object {
        private const val POSITION_COMPONENTS = 3
        /**
         * A point is x, y, z, then confidence.
         */
        private const val POINT_COMPONENTS = 4
        private const val TRIANGLE_VERTEX_COUNT = 3
        private const val UNSIGNED_SHORT_MASK = 0xFFFF
        private const val MAXIMUM_CONFIDENCE = 255
    }
}
