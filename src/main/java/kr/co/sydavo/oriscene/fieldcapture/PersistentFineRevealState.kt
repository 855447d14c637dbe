/*
 * Accumulates a sparse point set over repeated frames. Each update snaps every finite point to a
 * cubic grid cell, keeps only the first point seen per cell, and returns all kept points in the
 * order their cells were first filled. Passing a different epoch to update, or calling clear,
 * drops every remembered cell, so points from different epochs never mix. Once the cap is reached,
 * new cells are refused rather than replacing old ones.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.abs
import kotlin.math.floor

/**
 * Append-only operator reveal state for one world-frame epoch.
 *
 * Keeps the first point seen in each world-frame cell until cleared or the
 * epoch changes. The cell map is capped at `maximumRememberedCells`.
 */
class PersistentFineRevealState(
    private val cellSizeMeters: Float = DEFAULT_CELL_SIZE_METERS,
    private val maximumRememberedCells: Int = DEFAULT_MAXIMUM_REMEMBERED_CELLS,
) {
    /**
     * Insertion order keeps the snapshot's point order stable across updates.
     */
    private val pointsByCell = LinkedHashMap<Long, WorldPoint3>()
    /**
     * Null until the first update and after clear, so the next update's epoch always counts as a
     * change.
     */
    private var activeWorldFrameEpoch: Int? = null

    init {
        require(cellSizeMeters > 0.0f)
        require(maximumRememberedCells >= 1)
    }

    fun update(eligibleWorldPoints: FloatArray, worldFrameEpoch: Int): PersistentFineRevealSnapshot {
        require(eligibleWorldPoints.size % 3 == 0)
        if (activeWorldFrameEpoch != worldFrameEpoch) {
            pointsByCell.clear()
            activeWorldFrameEpoch = worldFrameEpoch
        }

        var addedPointCount = 0
        var saturated = false
        var index = 0
        while (index < eligibleWorldPoints.size) {
            val x = eligibleWorldPoints[index]
            val y = eligibleWorldPoints[index + 1]
            val z = eligibleWorldPoints[index + 2]
            // Skips NaN and infinite coordinates, because abs of NaN compares false and abs of
            // infinity exceeds MAX_VALUE.
            if (abs(x) <= Float.MAX_VALUE && abs(y) <= Float.MAX_VALUE && abs(z) <= Float.MAX_VALUE) {
                // With 0.02 m cells, x = -0.01 floors to cell -1 and x = 0.05 to cell 2; beyond
                // about 2^20 cells (roughly ±21 km) packCell returns null and the point is
                // dropped.
                val cell = packCell(
                    floor(x / cellSizeMeters).toInt(),
                    floor(y / cellSizeMeters).toInt(),
                    floor(z / cellSizeMeters).toInt()
                )
                if (cell != null && !pointsByCell.containsKey(cell)) {
                    // At the cap, a new cell is refused rather than evicting an old one; the point
                    // is lost and saturated reports it.
                    if (pointsByCell.size >= maximumRememberedCells) {
                        saturated = true
                    } else {
                        pointsByCell[cell] = WorldPoint3(x, y, z)
                        addedPointCount += 1
                    }
                }
            }
            index += 3
        }

        val worldPositions = FloatArray(pointsByCell.size * 3)
        var destination = 0
        for (point in pointsByCell.values) {
            worldPositions[destination++] = point.x
            worldPositions[destination++] = point.y
            worldPositions[destination++] = point.z
        }
        // Saturated is also true whenever the map is already full, even if this frame offered no
        // new cell.
        return PersistentFineRevealSnapshot(
            worldFrameEpoch = worldFrameEpoch,
            worldPositions = worldPositions,
            addedPointCount = addedPointCount,
            saturated = saturated || pointsByCell.size >= maximumRememberedCells
        )
    }

    fun clear() {
        pointsByCell.clear()
        activeWorldFrameEpoch = null
    }

    fun size(): Int = pointsByCell.size

    // Packs biased 21-bit cell indices into one key; null when any axis is out of range.
    private fun packCell(x: Int, y: Int, z: Int): Long? {
        if (x !in -AXIS_BIAS until AXIS_BIAS ||
            y !in -AXIS_BIAS until AXIS_BIAS ||
            z !in -AXIS_BIAS until AXIS_BIAS
        ) {
            return null
        }
        // The bias shifts -2^20..2^20-1 to 0..2^21-1, so the three 21-bit fields fill bits 0 to 62
        // without overlapping.
        val ax = (x + AXIS_BIAS).toLong() and AXIS_MASK.toLong()
        val ay = (y + AXIS_BIAS).toLong() and AXIS_MASK.toLong()
        val az = (z + AXIS_BIAS).toLong() and AXIS_MASK.toLong()
        return ax or (ay shl AXIS_BITS) or (az shl (AXIS_BITS * 2))
    }

    companion object {
        private const val AXIS_BITS = 21
        private const val AXIS_BIAS = 1 shl (AXIS_BITS - 1)
        private const val AXIS_MASK = (1 shl AXIS_BITS) - 1

        const val DEFAULT_CELL_SIZE_METERS = 0.020f
        const val DEFAULT_MAXIMUM_REMEMBERED_CELLS = 30_000
    }
}
