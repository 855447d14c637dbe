/*
 * Filters each frame's world point cloud down to points whose grid cell, or a neighbor within the
 * radius, was first seen at least the dwell time earlier, and returns a snapshot capped by even
 * striding. Memory of seen cells, the active epoch, the last processed frame id and the cached
 * snapshot are shared state guarded by @Synchronized. A new world-frame epoch wipes memory, and
 * repeated or invalid frames return the cached snapshot unchanged. The source frame id doubles as
 * the timestamp compared against the nanosecond dwell, so ids must grow like a nanosecond clock.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.ceil
import kotlin.math.floor

internal class OperatorRevealEvidence(
    private val cellSizeMeters: Float = DEFAULT_CELL_SIZE_METERS,
    private val neighborRadiusCells: Int = DEFAULT_NEIGHBOR_RADIUS_CELLS,
    private val minimumDwellNs: Long = DEFAULT_MINIMUM_DWELL_NS,
    private val maximumRememberedCells: Int = DEFAULT_MAXIMUM_REMEMBERED_CELLS,
    private val maximumOutputPoints: Int = DEFAULT_MAXIMUM_OUTPUT_POINTS,
) {
    /**
     * Keys are packed cell coordinates; insertion order serves as recency order for eviction.
     */
    private val remembered = LinkedHashMap<Long, ObservationCell>()
    private var activeWorldFrameEpoch: Int? = null
    /**
     * Long.MIN_VALUE marks that no frame has been processed in this epoch.
     */
    private var lastProcessedSourceFrameId = Long.MIN_VALUE
    private var latestSnapshot = OperatorRevealSnapshot.empty()

    init {
        require(cellSizeMeters > 0f)
        require(neighborRadiusCells >= 0)
        require(minimumDwellNs >= 0L)
        require(maximumRememberedCells > 0)
        require(maximumOutputPoints > 0)
    }

    @Synchronized
    fun update(
        currentWorldPositions: FloatArray,
        sourceFrameId: Long,
        worldFrameEpoch: Int,
        observationValid: Boolean,
    ): OperatorRevealSnapshot {
        require(currentWorldPositions.size % 3 == 0)

        // The initial null epoch never equals a real one, so the first call always initializes
        // state.
        if (activeWorldFrameEpoch != worldFrameEpoch) {
            remembered.clear()
            activeWorldFrameEpoch = worldFrameEpoch
            lastProcessedSourceFrameId = Long.MIN_VALUE
            latestSnapshot = OperatorRevealSnapshot.empty(sourceFrameId, worldFrameEpoch)
        }
        if (sourceFrameId == lastProcessedSourceFrameId) return latestSnapshot
        // Rejected frames leave lastProcessedSourceFrameId untouched, so the same id can still be
        // processed later.
        if (!observationValid || sourceFrameId <= 0L || currentWorldPositions.isEmpty()) return latestSnapshot

        lastProcessedSourceFrameId = sourceFrameId
        // Duplicates collapse here; non-finite or out-of-range points get no key and are ignored.
        val currentKeys = HashSet<Long>(currentWorldPositions.size / 3)
        var index = 0
        while (index + 2 < currentWorldPositions.size) {
            val key = pointKey(currentWorldPositions[index], currentWorldPositions[index + 1], currentWorldPositions[index + 2])
            if (key != null) currentKeys.add(key)
            index += 3
        }

        // Eligibility is tested against memory before this frame's cells are recorded, so a newly
        // seen cell cannot qualify itself and the first frame of an epoch yields no points.
        val eligibleKeys = HashSet<Long>(currentKeys.size)
        for (key in currentKeys) {
            val xyz = unpackCell(key)
            if (hasDwelledPriorSupport(xyz[0], xyz[1], xyz[2], sourceFrameId)) {
                eligibleKeys.add(key)
            }
        }

        var eligibleInputPoints = 0
        index = 0
        while (index + 2 < currentWorldPositions.size) {
            val key = pointKey(currentWorldPositions[index], currentWorldPositions[index + 1], currentWorldPositions[index + 2])
            if (key != null && key in eligibleKeys) eligibleInputPoints++
            index += 3
        }

        // Example: 10000 eligible points with a cap of 4096 give stride ceil(2.44) = 3, so
        // ordinals 0, 3, …, 9999 write 3334 points and copyOf(write) trims the unused tail.
        val stride = maxOf(1, ceil(eligibleInputPoints.toDouble() / maximumOutputPoints).toInt())
        val output = FloatArray(minOf(eligibleInputPoints, maximumOutputPoints) * 3)
        var write = 0
        var eligibleOrdinal = 0
        index = 0
        while (index + 2 < currentWorldPositions.size) {
            val key = pointKey(currentWorldPositions[index], currentWorldPositions[index + 1], currentWorldPositions[index + 2])
            if (key != null && key in eligibleKeys) {
                if (eligibleOrdinal % stride == 0 && write + 2 < output.size) {
                    output[write++] = currentWorldPositions[index]
                    output[write++] = currentWorldPositions[index + 1]
                    output[write++] = currentWorldPositions[index + 2]
                }
                eligibleOrdinal++
            }
            index += 3
        }

        // Re-insert each seen cell so the map stays ordered from least to most recently seen.
        for (key in currentKeys) {
            // Keeping the earlier firstSeenNs makes dwell count from a cell's first sighting, not
            // its latest.
            val first = remembered.remove(key)
            remembered[key] = ObservationCell(
                firstSeenNs = first?.firstSeenNs ?: sourceFrameId,
                lastSeenNs = sourceFrameId,
            )
        }
        // Trimming after insertion evicts the least recently seen cells first.
        trimRememberedCells()

        latestSnapshot = OperatorRevealSnapshot(
            sourceFrameId = sourceFrameId,
            worldFrameEpoch = worldFrameEpoch,
            eligibleWorldPositions = output.copyOf(write),
            currentPointCount = currentWorldPositions.size / 3,
            currentCellCount = currentKeys.size,
            eligiblePointCount = eligibleInputPoints,
            eligibleCellCount = eligibleKeys.size,
            rememberedCellCount = remembered.size,
        )
        return latestSnapshot
    }

    @Synchronized
    fun clear() {
        // Resets every field to its initial state, so the next update is treated as a new epoch.
        remembered.clear()
        activeWorldFrameEpoch = null
        lastProcessedSourceFrameId = Long.MIN_VALUE
        latestSnapshot = OperatorRevealSnapshot.empty()
    }

    // True when any cell in the neighborhood was first seen at least minimumDwellNs ago.
    private fun hasDwelledPriorSupport(x: Int, y: Int, z: Int, nowNs: Long): Boolean {
        // Radius 1 scans 27 cells; radius 0 checks only the cell itself.
        for (dz in -neighborRadiusCells..neighborRadiusCells) {
            for (dy in -neighborRadiusCells..neighborRadiusCells) {
                for (dx in -neighborRadiusCells..neighborRadiusCells) {
                    val key = packCell(x + dx, y + dy, z + dz) ?: continue
                    val previous = remembered[key] ?: continue
                    // The first comparison ignores cells first seen at a later id; with zero dwell
                    // any remembered neighbor qualifies.
                    if (nowNs >= previous.firstSeenNs && nowNs - previous.firstSeenNs >= minimumDwellNs) return true
                }
            }
        }
        return false
    }

    private fun pointKey(x: Float, y: Float, z: Float): Long? {
        if (!x.isFinite() || !y.isFinite() || !z.isFinite()) return null
        // floor sends negative coordinates to the lower cell, e.g. -0.01 m at 0.15 m cells becomes
        // cell -1, not 0.
        return packCell(
            floor(x / cellSizeMeters).toInt(),
            floor(y / cellSizeMeters).toInt(),
            floor(z / cellSizeMeters).toInt(),
        )
    }

    private fun trimRememberedCells() {
        if (remembered.size <= maximumRememberedCells) return
        val iterator = remembered.entries.iterator()
        while (remembered.size > maximumRememberedCells && iterator.hasNext()) {
            iterator.next()
            iterator.remove()
        }
    }

    private data class ObservationCell(
        val firstSeenNs: Long,
        val lastSeenNs: Long,
    )

    companion object {
        const val DEFAULT_CELL_SIZE_METERS = 0.15f
        const val DEFAULT_NEIGHBOR_RADIUS_CELLS = 1
        const val DEFAULT_MINIMUM_DWELL_NS = 1_000_000_000L
        const val DEFAULT_MAXIMUM_REMEMBERED_CELLS = 80_000
        const val DEFAULT_MAXIMUM_OUTPUT_POINTS = 4096

        /**
         * Each axis gets 21 bits biased by 1048576, covering cells -1048576..1048575 (about ±157
         * km at 0.15 m cells), and the three axes use 63 bits in total, keeping keys nonnegative.
         */
        private const val AXIS_BITS = 21
        private const val AXIS_MASK = (1 shl AXIS_BITS) - 1
        private const val AXIS_BIAS = 1 shl (AXIS_BITS - 1)

        // Packs biased 21-bit cell coordinates into one key; null when a coordinate is out of range.
        private fun packCell(x: Int, y: Int, z: Int): Long? {
            if (x !in -AXIS_BIAS until AXIS_BIAS ||
                y !in -AXIS_BIAS until AXIS_BIAS ||
                z !in -AXIS_BIAS until AXIS_BIAS
            ) {
                return null
            }
            val xBits = (x + AXIS_BIAS).toLong() and AXIS_MASK.toLong()
            val yBits = (y + AXIS_BIAS).toLong() and AXIS_MASK.toLong()
            val zBits = (z + AXIS_BIAS).toLong() and AXIS_MASK.toLong()
            return xBits or (yBits shl AXIS_BITS) or (zBits shl (AXIS_BITS * 2))
        }

        /**
         * Inverts packCell for any key it produced, by masking each 21-bit field and removing the
         * bias.
         */
        private fun unpackCell(key: Long): IntArray {
            return intArrayOf(
                ((key and AXIS_MASK.toLong()).toInt()) - AXIS_BIAS,
                (((key shr AXIS_BITS) and AXIS_MASK.toLong()).toInt()) - AXIS_BIAS,
                (((key shr (AXIS_BITS * 2)) and AXIS_MASK.toLong()).toInt()) - AXIS_BIAS,
            )
        }
    }
}
