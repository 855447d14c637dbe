/*
 * Picks one grid vertex index to seed a surface from an evidence frame. select dispatches on the
 * frame's seed, and both strategies score valid vertices by squared grid distance to a target
 * point. The nearest vertex wins, and ties go to the lower index. A vertex is valid when point
 * returns non-null for its xyz triple. The result is null when there are no positions, no seed or
 * no candidate.
 */
package kr.co.sydavo.oriscene.fieldcapture

object SurfaceSeedSelector {
    private const val POSITION_COMPONENTS = 3

    fun select(frame: WorldEvidenceFrame): Int? {
        // Positions are flat xyz triples, and integer division drops any trailing partial triple.
        val vertexCount = frame.positions.size / POSITION_COMPONENTS
        if (vertexCount == 0) return null
        return when (val seed = frame.seed) {
            null -> null
            is SurfaceSeed.CenterStableDepth -> selectCenterStable(frame, seed)
            is SurfaceSeed.Tap -> selectTap(frame, seed)
        }
    }

    private fun selectCenterStable(
        frame: WorldEvidenceFrame,
        seed: SurfaceSeed.CenterStableDepth,
    ): Int? {
        val stableMask = frame.stableDepthMask ?: return null
        // The centre is in grid coordinates and is fractional for even sizes: 4 rows give a
        // centreRow of 1.5.
        val centerRow = (frame.gridRows - 1) / 2f
        val centerColumn = (frame.gridColumns - 1) / 2f
        // Distances are compared squared, so no square root is needed: a radius of 3 admits
        // vertices up to distance 3 inclusive.
        val radiusSquared = seed.maximumRadiusCells.toFloat() * seed.maximumRadiusCells.toFloat()

        return validVertexIndices(frame)
            .asSequence()
            .filter { index -> stableMask[index] }
            .map { index ->
                val row = index / frame.gridColumns
                // The index is treated as row-major with gridColumns columns per row.
                val column = index % frame.gridColumns
                val rowDistance = row - centerRow
                val columnDistance = column - centerColumn
                index to (rowDistance * rowDistance + columnDistance * columnDistance)
            }
            .filter { (_, distanceSquared) -> distanceSquared <= radiusSquared }
            .minWithOrNull(compareBy<Pair<Int, Float>> { it.second }.thenBy { it.first })
            ?.first
    }

    private fun selectTap(frame: WorldEvidenceFrame, seed: SurfaceSeed.Tap): Int? {
        // The tap's 0..1 range spans the grid: x 0.5 on 5 columns targets column 2.0.
        val targetRow = seed.normalizedY * (frame.gridRows - 1)
        val targetColumn = seed.normalizedX * (frame.gridColumns - 1)
        return validVertexIndices(frame)
            .asSequence()
            .map { index ->
                val row = index / frame.gridColumns
                val column = index % frame.gridColumns
                val rowDistance = row - targetRow
                val columnDistance = column - targetColumn
                index to (rowDistance * rowDistance + columnDistance * columnDistance)
            }
            .minWithOrNull(compareBy<Pair<Int, Float>> { it.second }.thenBy { it.first })
            ?.first
    }

    private fun validVertexIndices(frame: WorldEvidenceFrame): List<Int> =
        (0 until frame.positions.size / POSITION_COMPONENTS).filter { index ->
            point(frame.positions, index) != null
        }
}
