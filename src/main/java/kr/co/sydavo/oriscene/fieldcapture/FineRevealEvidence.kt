/*
 * Turns one depth frame into world-space points, snaps them onto a fine cubic grid, and reports
 * only the cells that have a neighbor recorded under a different frame id in the same epoch.
 * update checks each sample, projects it into the world, removes duplicates by packed cell key,
 * and tests each unique cell against priorCells. It then records this frame's cells and drops the
 * oldest ones. priorCells and activeWorldFrameEpoch are shared state. Both update and clear are
 * synchronized, and the state is reset when the epoch changes or clear runs.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.floor

/**
 * Reveals fine depth cells whose neighborhood was already observed in an
 * earlier frame of the same world frame epoch.
 */
class FineRevealEvidence(
    private val fineCellSizeMeters: Float = DEFAULT_FINE_CELL_SIZE_METERS,
    private val neighborRadiusCells: Int = DEFAULT_NEIGHBOR_RADIUS_CELLS,
    private val maximumRememberedCells: Int = DEFAULT_MAXIMUM_REMEMBERED_CELLS
) {

    /**
     * Null until the first update and again after clear, so the next update always counts as an
     * epoch change.
     */
    private var activeWorldFrameEpoch: Int? = null

    // Packed cell key -> last frame id that observed it, oldest observation first.
    private val priorCells = LinkedHashMap<Long, Long>()

    /**
     * These checks reject a zero cell size, a negative search radius and a memory that could hold
     * no cells.
     */
    init {
        require(fineCellSizeMeters > 0f)
        require(neighborRadiusCells >= 0)
        require(maximumRememberedCells >= 1)
    }

    @Synchronized
    fun update(
        depth: DepthFrameSnapshot?,
        sourceFrameId: Long,
        worldFrameEpoch: Int,
        trackingValid: Boolean,
        poseValid: Boolean
    ): FineRevealSurfaceSnapshot {
        // This runs before every early return, so even a frame that is rejected still starts a
        // fresh epoch with no remembered cells.
        if (activeWorldFrameEpoch != worldFrameEpoch) {
            priorCells.clear()
            activeWorldFrameEpoch = worldFrameEpoch
        }

        // These returns leave priorCells untouched, so cells stay remembered across frames without
        // tracking, pose or depth in the same epoch.
        if (!trackingValid || !poseValid || depth == null || depth.validSamples <= 0) {
            return FineRevealSurfaceSnapshot.empty(sourceFrameId, worldFrameEpoch)
        }
        if (depth.width <= 0 || depth.height <= 0 || depth.depthMm.isEmpty()) {
            return FineRevealSurfaceSnapshot.empty(sourceFrameId, worldFrameEpoch)
        }

        // A depth size that cannot be mapped yields an empty snapshot instead of projected points.
        val mapping = DepthCoordinateMapper.resolveMapping(
            depth.width,
            depth.height,
            depth.intrinsics,
            depth.cpuImageMapping
        ) ?: return FineRevealSurfaceSnapshot.empty(sourceFrameId, worldFrameEpoch)

        // Each pixel can create at most one new cell, so the arrays never overflow. The 4/3 factor
        // keeps the map under its load factor. For example, a 160x90 frame gives 14,400 slots and
        // a map sized for 19,201.
        val capacity = depth.width * depth.height
        val uniqueCellIndex = HashMap<Long, Int>(capacity * 4 / 3 + 1)
        val uniqueCells = LongArray(capacity)
        val uniqueCellPositions = FloatArray(capacity * 3)
        val world = FloatArray(3)
        val imageScratch = FloatArray(2)
        var uniqueCellCount = 0
        var acceptedSamples = 0

        for (v in 0 until depth.height) {
            for (u in 0 until depth.width) {
                val pixelIndex = v * depth.width + u
                val rawDepthMm = depth.depthMm[pixelIndex]
                // Confidence is read only when it is flagged as available, and getOrNull gives
                // null for a pixel past the end of the confidence array.
                val confidence = if (depth.confidenceAvailable) {
                    depth.confidence?.getOrNull(pixelIndex)
                } else {
                    null
                }
                val gatedDepth = DepthSampleGate.classify(
                    rawDepthMm,
                    confidence,
                    depth.confidenceAvailable
                )
                if (!DepthSampleGate.isUsable(gatedDepth)) {
                    continue
                }

                // Projects through the pixel center and converts millimetres to metres, writing
                // into the reused world buffer at offset 0.
                DepthCoordinateMapper.worldPointFromDepthPixelNoAlloc(
                    u + 0.5f,
                    v + 0.5f,
                    rawDepthMm / 1_000f,
                    mapping,
                    depth.intrinsics,
                    depth.poseMatrix,
                    imageScratch,
                    world,
                    0
                )
                if (!world[0].isFinite() || !world[1].isFinite() ||
                    !world[2].isFinite()
                ) {
                    continue
                }

                // floor, unlike truncation, sends negative coordinates to the lower cell. With
                // 0.005 m cells, x = -0.003 maps to cell -1 rather than 0.
                val cellX = floor(world[0] / fineCellSizeMeters).toInt()
                val cellY = floor(world[1] / fineCellSizeMeters).toInt()
                val cellZ = floor(world[2] / fineCellSizeMeters).toInt()
                // A cell outside the packable range is skipped and is not counted as an accepted
                // sample.
                val key = packFineCell(cellX, cellY, cellZ) ?: continue
                acceptedSamples++

                if (uniqueCellIndex.putIfAbsent(key, uniqueCellCount) == null) {
                    uniqueCells[uniqueCellCount] = key
                    val outputOffset = uniqueCellCount * 3
                    uniqueCellPositions[outputOffset] = world[0]
                    uniqueCellPositions[outputOffset + 1] = world[1]
                    uniqueCellPositions[outputOffset + 2] = world[2]
                    uniqueCellCount++
                }
            }
        }

        var visiblePositions = FloatArray(uniqueCellCount * 3)
        var visibleCount = 0
        for (cellIndex in 0 until uniqueCellCount) {
            val (cellX, cellY, cellZ) = unpackFineCell(uniqueCells[cellIndex])
            // A cell is revealed only when it has prior support; cells new to their neighborhood
            // are left out of worldPositions but still appear in currentWorldPositions.
            if (!hasPriorSupport(cellX, cellY, cellZ, sourceFrameId)) {
                continue
            }
            val sourceOffset = cellIndex * 3
            val outputOffset = visibleCount * 3
            visiblePositions[outputOffset] = uniqueCellPositions[sourceOffset]
            visiblePositions[outputOffset + 1] = uniqueCellPositions[sourceOffset + 1]
            visiblePositions[outputOffset + 2] = uniqueCellPositions[sourceOffset + 2]
            visibleCount++
        }

        // Cells are recorded only after this frame's reveal pass; remove-then-put
        // keeps the map ordered by least-recent observation for trimming.
        for (cellIndex in 0 until uniqueCellCount) {
            val key = uniqueCells[cellIndex]
            priorCells.remove(key)
            priorCells[key] = sourceFrameId
        }
        // Trimming runs after this frame's cells are re-inserted at the newest end, so older cells
        // are dropped first.
        trimRememberedCells()
        visiblePositions = visiblePositions.copyOf(visibleCount * 3)

        // reobservedFineCellCount equals the number of revealed positions, and
        // rememberedFineCellCount is measured after trimming.
        return FineRevealSurfaceSnapshot(
            sourceFrameId = sourceFrameId,
            worldFrameEpoch = worldFrameEpoch,
            worldPositions = visiblePositions,
            currentWorldPositions = uniqueCellPositions.copyOf(uniqueCellCount * 3),
            acceptedDepthSampleCount = acceptedSamples,
            uniqueFineCellCount = uniqueCellCount,
            reobservedFineCellCount = visibleCount,
            rememberedFineCellCount = priorCells.size
        )
    }

    @Synchronized
    fun clear() {
        priorCells.clear()
        activeWorldFrameEpoch = null
    }

    /**
     * Scans the (2r+1)^3 block around the cell, including the cell itself; the default r = 1
     * checks 27 keys. An entry stored under the current sourceFrameId does not count, so repeating
     * a frame id cannot reveal its own cells.
     */
    private fun hasPriorSupport(
        cellX: Int,
        cellY: Int,
        cellZ: Int,
        sourceFrameId: Long
    ): Boolean {
        for (zOffset in -neighborRadiusCells..neighborRadiusCells) {
            for (yOffset in -neighborRadiusCells..neighborRadiusCells) {
                for (xOffset in -neighborRadiusCells..neighborRadiusCells) {
                    val key = packFineCell(
                        cellX + xOffset,
                        cellY + yOffset,
                        cellZ + zOffset
                    ) ?: continue
                    val priorFrameId = priorCells[key] ?: continue
                    if (priorFrameId != sourceFrameId) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Iteration order is oldest observation first, so removing from the front evicts the least
     * recently seen cells. For example, 120,050 entries with a maximum of 120,000 loses its first
     * 50.
     */
    private fun trimRememberedCells() {
        if (priorCells.size <= maximumRememberedCells) {
            return
        }
        val iterator = priorCells.entries.iterator()
        while (priorCells.size > maximumRememberedCells && iterator.hasNext()) {
            iterator.next()
            iterator.remove()
        }
    }

    companion object {
        const val DEFAULT_FINE_CELL_SIZE_METERS = 0.005f
        const val DEFAULT_MAXIMUM_REMEMBERED_CELLS = 120_000
        const val DEFAULT_NEIGHBOR_RADIUS_CELLS = 1
        /**
         * 21 bits per axis make 63 bits in total. The bias of 1,048,576 gives each axis cell
         * indices from -1,048,576 to 1,048,575, about ±5.2 km with 0.005 m cells.
         */
        private const val AXIS_BITS = 21
        private const val AXIS_BIAS = 1 shl (AXIS_BITS - 1)
        private const val AXIS_MASK = (1 shl AXIS_BITS) - 1

        /**
         * Returns null for an out-of-range axis. Otherwise it shifts each axis to be non-negative
         * and places x in the low bits, y in the middle and z at the top, so (0, 0, 0) packs each
         * field as 1,048,576.
         */
        private fun packFineCell(x: Int, y: Int, z: Int): Long? {
            if (x !in -AXIS_BIAS until AXIS_BIAS || y !in -AXIS_BIAS until AXIS_BIAS ||
                z !in -AXIS_BIAS until AXIS_BIAS
            ) {
                return null
            }

            val packedX = (x + AXIS_BIAS).toLong() and AXIS_MASK.toLong()
            val packedY = (y + AXIS_BIAS).toLong() and AXIS_MASK.toLong()
            val packedZ = (z + AXIS_BIAS).toLong() and AXIS_MASK.toLong()
            return packedX or
                (packedY shl AXIS_BITS) or
                (packedZ shl (AXIS_BITS * 2))
        }

        /**
         * Reverses packFineCell; ushr is enough because bit 63 is never set by packing.
         */
        private fun unpackFineCell(key: Long): IntArray = intArrayOf(
            (key and AXIS_MASK.toLong()).toInt() - AXIS_BIAS,
            ((key ushr AXIS_BITS) and AXIS_MASK.toLong()).toInt() - AXIS_BIAS,
            ((key ushr (AXIS_BITS * 2)) and AXIS_MASK.toLong()).toInt() - AXIS_BIAS
        )
    }
}
