/*
 * Turns depth-mesh frames and snapshots into display snapshots for the live coaching overlay, and
 * picks which one to show. A frame's triangles are compacted to the vertices they use and tinted
 * with a fixed shell colour. Each triangle edge then becomes a pair of seven-float line vertices
 * (xyz plus rgba). coverageCoachOverlaySnapshot chooses between the current frame, the remembered
 * grid, the live world mesh and the completed mesh according to the guide mode, and can merge a
 * dimmed grid with the completed wires. The caller stores the returned last grid and passes it
 * back on the next call, so a frame without triangles does not blank the coaching grid.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.ranges.coerceAtLeast

/**
 * Chooses a render-mode label. Triangles plus wire data, either flat or in any dirty tile, give
 * TRIANGLE_WIREFRAME. Vertices alone give SPARSE_POINTS, and anything else gives NONE.
 * preferLastGood replaces either non-NONE label with LAST_GOOD_MESH. Example: triangleCount 0 and
 * vertexCount 12 give SPARSE_POINTS, or LAST_GOOD_MESH when preferLastGood is set. Triangles with
 * no wires at all also fall through to the vertex check.
 */
internal fun liveMeshRenderModeForSnapshot(
    snapshot: LiveDepthMeshSnapshot,
    preferLastGood: Boolean = false
): String =
    when {
        snapshot.triangleCount > 0 &&
            (snapshot.wireframeLineVertices.isNotEmpty() ||
                snapshot.dirtyGpuTiles.any { it.wireframeLineVertices.isNotEmpty() }) ->
            if (preferLastGood) "LAST_GOOD_MESH" else "TRIANGLE_WIREFRAME"
        snapshot.vertexCount > 0 ->
            if (preferLastGood) "LAST_GOOD_MESH" else "SPARSE_POINTS"
        else -> "NONE"
    }

/**
 * Builds a snapshot with empty arrays and lists and zero counts, used as the blank overlay.
 * liveMeshSnapshotHasTriangles returns false for it.
 */
internal fun emptyLiveMeshDisplaySnapshot(): LiveDepthMeshSnapshot =
    LiveDepthMeshSnapshot(
        FloatArray(0),
        ShortArray(0),
        FloatArray(0),
        FloatArray(0),
        0,
        0,
        0.0,
        emptyList(),
        emptyList(),
        true,
        false,
        0
    )

/** 라이브 메쉬 표시 색 (RGBA). */
internal val LIVE_MESH_DISPLAY_SHELL_COLOR = floatArrayOf(0.72f, 1f, 0.88f, 0.9f)
/** 완성(축적) 메쉬 색 (RGBA). */
internal val LIVE_MESH_COMPLETED_SHELL_COLOR = floatArrayOf(1f, 1f, 1f, 0.88f)

/** 프레임 삼각형에서 사용된 정점만 압축해 표시용 스냅샷(정점 + 외곽선)으로 변환한다. */
internal fun liveDepthMeshFrameToDisplaySnapshot(frame: LiveDepthMeshFrame): LiveDepthMeshSnapshot {
    val shellColor = LIVE_MESH_DISPLAY_SHELL_COLOR
    val srcIndices = frame.triangleIndices
    // Collects the distinct vertex indices in first-use order, reading each short as unsigned so
    // indices 32768..65535 stay positive. The set's iteration order becomes the new compact
    // numbering.
    val usedOld = srcIndices.asSequence().map { it.toInt() and 0xFFFF }.toCollection(LinkedHashSet())
    val oldToNew = HashMap<Int, Int>(usedOld.size)
    // Each kept vertex gets seven floats: the xyz copied from the frame's three-float positions,
    // then the shell RGBA.
    val compactVerts = FloatArray(usedOld.size * 7)
    var w = 0
    // Example: indices [5, 9, 5, 2] give usedOld {5, 9, 2}, so 5 maps to 0, 9 to 1 and 2 to 2, and
    // vertex 9's xyz is read from positions[27..29].
    for ((newIdx, oldIdx) in usedOld.withIndex()) {
        oldToNew[oldIdx] = newIdx
        val sourceBase = oldIdx * 3
        compactVerts[w++] = frame.positions[sourceBase]
        compactVerts[w++] = frame.positions[sourceBase + 1]
        compactVerts[w++] = frame.positions[sourceBase + 2]
        compactVerts[w++] = shellColor[0]
        compactVerts[w++] = shellColor[1]
        compactVerts[w++] = shellColor[2]
        compactVerts[w++] = shellColor[3]
    }
    // Remaps every source index into the compact numbering. Each masked index was added to usedOld
    // with the same mask, so the map lookup finds it and the 0 fallback is not reached.
    val compactIndices = ShortArray(srcIndices.size) { i ->
        oldToNew[srcIndices[i].toInt() and 0xFFFF]?.toShort() ?: 0
    }
    // The capacity is index count × 2 endpoints × 7 floats, which equals triangles × 3 edges × 2 ×
    // 7.
    val wireList = ArrayList<Float>(compactIndices.size * 2 * 7)
    var t = 0
    // Walks whole triangles only, so one or two trailing indices that do not form a triangle are
    // ignored. An edge shared by two triangles is emitted once per triangle, so it appears twice
    // in the wire list.
    while (t + 2 < compactIndices.size) {
        val a = compactIndices[t].toInt() and 0xFFFF
        val b = compactIndices[t + 1].toInt() and 0xFFFF
        val c = compactIndices[t + 2].toInt() and 0xFFFF
        appendDisplayShellEdge(compactVerts, a, b, wireList)
        appendDisplayShellEdge(compactVerts, b, c, wireList)
        appendDisplayShellEdge(compactVerts, c, a, wireList)
        t += 3
    }
    // The vertex count is the compacted count, but the triangle count is copied from the frame's
    // acceptedTriangleCount rather than recomputed from the index array.
    return LiveDepthMeshSnapshot(
        compactVerts,
        compactIndices,
        wireList.toFloatArray(),
        FloatArray(0),
        usedOld.size,
        frame.acceptedTriangleCount,
        100.0,
        emptyList(),
        emptyList(),
        true,
        false,
        1
    )
}

/**
 * Appends one line segment as the full 7-float records of both endpoints. If either record would
 * run past the end of the array, the edge is skipped without error.
 */
private fun appendDisplayShellEdge(
    triangleVertices: FloatArray,
    first: Int,
    second: Int,
    output: MutableList<Float>
) {
    val stride = 7
    val firstBase = first * stride
    val secondBase = second * stride
    if (firstBase + stride > triangleVertices.size || secondBase + stride > triangleVertices.size) return
    for (offset in 0 until stride) output.add(triangleVertices[firstBase + offset])
    for (offset in 0 until stride) output.add(triangleVertices[secondBase + offset])
}

/**
 * Returns the snapshot's own flat wire array when it is non-empty, not a copy. Otherwise it
 * concatenates every dirty tile's wire vertices in list order. With neither source it returns an
 * empty array.
 */
internal fun collectDisplayWires(snapshot: LiveDepthMeshSnapshot): FloatArray {
    if (snapshot.wireframeLineVertices.isNotEmpty()) return snapshot.wireframeLineVertices
    if (snapshot.dirtyGpuTiles.isEmpty()) return FloatArray(0)
    val merged = ArrayList<Float>()
    snapshot.dirtyGpuTiles.forEach { tile ->
        tile.wireframeLineVertices.forEach { merged.add(it) }
    }
    return merged.toFloatArray()
}

/**
 * Copies the wires and scales only the alpha at offset 6 of each 7-float vertex. Example: alpha
 * 0.9 with scale 0.38 becomes 0.342. The input is left untouched, which matters because
 * collectDisplayWires can return a snapshot's own array.
 */
internal fun dimWireAlpha(wires: FloatArray, alphaScale: Float): FloatArray {
    val out = wires.copyOf()
    val stride = 7
    var i = 6
    while (i < out.size) {
        out[i] = out[i] * alphaScale
        i += stride
    }
    return out
}

internal fun mergeGridAndCompletedOverlay(
    grid: LiveDepthMeshSnapshot,
    completed: LiveDepthMeshSnapshot
): LiveDepthMeshSnapshot {
    // The grid wires come first and the completed wires are appended after them, so with alpha
    // blending the completed lines end up drawn over the dimmed grid.
    val gridWires = dimWireAlpha(collectDisplayWires(grid), 0.38f)
    val completedWires = collectDisplayWires(completed)
    val wires = gridWires + completedWires
    // The vertex count is derived from wire floats divided by 7 but is never below 1. Example: 84
    // grid floats and 0 completed floats give 12 vertices, and two empty inputs still give 1.
    val vertexCount = (wires.size / 7).coerceAtLeast(1)
    // Triangle counts are summed, while the stable-surface percent is taken from the completed
    // mesh only.
    val tris = completed.triangleCount + grid.triangleCount
    return LiveDepthMeshSnapshot(
        FloatArray(0),
        ShortArray(0),
        wires,
        FloatArray(0),
        vertexCount,
        tris,
        completed.stableSurfacePercent,
        emptyList(),
        emptyList(),
        true,
        false,
        1
    )
}

/**
 * Treats a snapshot as drawable if it reports triangles or carries any wire vertices, either flat
 * or in a dirty tile. A snapshot with wires but zero triangles still counts.
 */
internal fun liveMeshSnapshotHasTriangles(snapshot: LiveDepthMeshSnapshot): Boolean =
    snapshot.triangleCount > 0 ||
        snapshot.wireframeLineVertices.isNotEmpty() ||
        snapshot.dirtyGpuTiles.any { it.wireframeLineVertices.isNotEmpty() }

/**
 * [mode]에 따라 화면에 띄울 코칭 오버레이를 고른다. 순수 함수 — Android 의존 없음.
 *
 * - [LiveMeshGuideMode.CAMERA_ONLY]: 빈 스냅샷.
 * - [LiveMeshGuideMode.COMPLETED_ONLY]: 축적된 [completed]만.
 * - [LiveMeshGuideMode.GRID_ON_CAMERA]: 이번 프레임 격자([currentFrame]) 우선, 비면 [lastGrid] 마지막 유효 격자,
 *   그다음 [liveWorld].
 * - [LiveMeshGuideMode.GRID_AND_COMPLETED]: 코칭 격자(선 알파 축소) + 축적 완성본.
 *
 * 반환값의 마지막 격자는 고른 격자에 삼각형이 있으면 그 격자, 아니면 [lastGrid].
 */
internal fun coverageCoachOverlaySnapshot(
    mode: LiveMeshGuideMode,
    currentFrame: LiveDepthMeshFrame?,
    lastGrid: LiveDepthMeshSnapshot?,
    completed: LiveDepthMeshSnapshot,
    liveWorld: LiveDepthMeshSnapshot,
): CoverageCoachOverlay {
    if (mode == LiveMeshGuideMode.CAMERA_ONLY) {
        // 카메라만: 빈 오버레이, 마지막 격자는 그대로 유지.
        return CoverageCoachOverlay(
            emptyLiveMeshDisplaySnapshot(),
            lastGrid,
        )
    }
    // Fallback chain. A current frame with accepted triangles is converted fresh. Otherwise a
    // remembered grid that still has content is reused. Otherwise an empty live world is replaced
    // by lastGrid whenever one exists, even an empty one, and only then is the live world used.
    val coachSnapshot =
        when {
            currentFrame != null && currentFrame.acceptedTriangleCount > 0 ->
                liveDepthMeshFrameToDisplaySnapshot(currentFrame)
            lastGrid != null && liveMeshSnapshotHasTriangles(lastGrid) -> lastGrid
            !liveMeshSnapshotHasTriangles(liveWorld) ->
                lastGrid
                    ?: liveWorld
            else -> liveWorld
        }
    // Only a grid with content replaces the remembered one. This is computed in COMPLETED_ONLY
    // mode as well, so the remembered grid keeps updating while it is not shown.
    val rememberedLast =
        if (liveMeshSnapshotHasTriangles(coachSnapshot)) coachSnapshot else lastGrid
    val snapshot =
        when (mode) {
            LiveMeshGuideMode.COMPLETED_ONLY -> completed
            LiveMeshGuideMode.GRID_ON_CAMERA -> coachSnapshot
            LiveMeshGuideMode.GRID_AND_COMPLETED ->
                mergeGridAndCompletedOverlay(coachSnapshot, completed)
            // This mode was already returned by the early check above.
            LiveMeshGuideMode.CAMERA_ONLY -> emptyLiveMeshDisplaySnapshot()
        }
    return CoverageCoachOverlay(snapshot, rememberedLast)
}

/** 관측된 삼각형 메쉬 축적 저장소를 만든다. */
internal fun createObservedTriangleMeshStore(
    meshWeldSizeMeters: Float = MeshTopologyDefaults.MESH_TOPOLOGY_WELD_METERS,
    tileSizeMeters: Float = WorldMeshTileStore.DEFAULT_TILE_SIZE_METERS,
    onTilesEvicted: ((List<WorldMeshTilePayload>) -> Unit)? = null
): WorldMeshAccumulator =
    WorldMeshAccumulator(
        voxelSizeMeters = meshWeldSizeMeters,
        tileSizeMeters = tileSizeMeters,
        onTilesEvicted = onTilesEvicted
    )
