/*
 * Fuses observed 3D points into a bounded grid of voxel cells. Each update advances a frame
 * counter and re-rates every cell. It then merges the most confident valid point per voxel, evicts
 * the weakest cells above the cap, and returns an immutable snapshot. The cell map and frame
 * counter are shared state, guarded by the synchronized public methods.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.floor
import kotlin.math.min

internal class SurfaceFusionEngine(
  private val voxelSizeMeters: Float = 0.12f,
  private val maximumCells: Int = 4_000,
) {
  /**
   * Keys are "ix:iy:iz" voxel indices; insertion order is kept.
   */
  private val cells = linkedMapOf<String, MutableCell>()
  private var frameCount = 0L

  init {
    require(voxelSizeMeters > 0f && voxelSizeMeters.isFinite())
    require(maximumCells > 0)
  }

  @Synchronized fun reset() { cells.clear(); frameCount = 0 }
  @Synchronized
  fun update(observation: GeometryObservation?): SurfaceFusionSnapshot {
    frameCount++
    cells.values.forEach { it.state = stateFor(it.observationCount, it.confidence, false) }
    // A null or non-observed frame still advances frameCount and ages states but adds no points.
    if (observation?.provenance == SpatialProvenance.OBSERVED) {
      // Keep only the most confident point per voxel in this frame
      observation.points.filter(::valid).groupByTo(HashMap<String, MutableList<GeometryPoint>>(), ::voxelKey)
        .mapValues { it.value.maxBy { p -> p.confidence } }
        .forEach { (key, point) -> merge(key, point, observation.frameTimestampNs) }
      trim()
    }
    return snapshotLocked()
  }

  @Synchronized fun snapshot() = snapshotLocked()

  private fun merge(key: String, point: GeometryPoint, timestamp: Long) {
    val cell = cells[key]
    if (cell == null) {
      cells[key] = MutableCell(
        key, point.x.toDouble(), point.y.toDouble(), point.z.toDouble(), 1,
        point.confidence.coerceIn(0f, 1f), timestamp,
        timestamp, SurfaceCellState.CURRENT,
        SpatialProvenance.OBSERVED, mutableSetOf(point.source),
      )
      return
    }
    cell.observationCount++
    cell.sumX += point.x; cell.sumY += point.y; cell.sumZ += point.z
    // Exponential blend: a 0.5 cell seeing a 1.0 point becomes 0.35 + 0.3 = 0.65.
    cell.confidence = (cell.confidence * 0.7f + point.confidence.coerceIn(0f, 1f) * 0.3f).coerceIn(0f, 1f)
    cell.lastObservedTimestampNs = timestamp
    cell.state = stateFor(cell.observationCount, cell.confidence, true)
    cell.sources += point.source
  }

  private fun snapshotLocked(): SurfaceFusionSnapshot {
    val immutable = cells.values.map { it.immutable() }
    val coverage = if (immutable.isEmpty()) {
      null
    } else {
      // Each cell contributes min(1, count/3) × confidence. For example, cells (3 obs, 0.8) and (1
      // obs, 0.9) give (0.8 + 0.3)/2 = 55%. An empty map yields null.
      val total = immutable.sumOf { min(1.0, it.observationCount / 3.0) * it.confidence }
      (total / immutable.size * 100.0).toInt().coerceIn(0, 100)
    }
    return SurfaceFusionSnapshot(
      immutable, coverage, immutable.size,
      immutable.count { it.state == SurfaceCellState.GOOD }, frameCount,
    )
  }

  private fun trim() {
    if (cells.size <= maximumCells) return
    // Removes exactly the excess, starting with the lowest score and breaking ties by the oldest
    // observation.
    val staleKeys = cells.values
      .sortedWith(compareBy<MutableCell> { evictionScore(it) }.thenBy { it.lastObservedTimestampNs })
      .take(cells.size - maximumCells)
      .map { it.id }
    staleKeys.forEach(cells::remove)
  }

  private fun evictionScore(cell: MutableCell): Double {
    val confidence = cell.confidence.toDouble().coerceIn(0.0, 1.0)
    val repeatedObservations = cell.observationCount.coerceAtMost(12).toDouble()
    val stableBonus = if (cell.state == SurfaceCellState.GOOD) 2.0 else 0.0
    // Example: 5 observations at confidence 0.5, not GOOD, gives 5 + 2 = 7; the count caps at 12.
    return repeatedObservations + confidence * 4.0 + stableBonus
  }

  private fun voxelKey(point: GeometryPoint): String =
    listOf(point.x, point.y, point.z).joinToString(":") { floor(it / voxelSizeMeters).toInt().toString() }
  private fun valid(point: GeometryPoint): Boolean =
    point.x.isFinite() && point.y.isFinite() && point.z.isFinite() && point.confidence.isFinite() &&
      point.provenance == SpatialProvenance.OBSERVED
  private fun stateFor(count: Int, confidence: Float, current: Boolean): SurfaceCellState = when {
    // GOOD is tested first, so a well-observed cell outranks CURRENT.
    count >= 3 && confidence >= 0.6f -> SurfaceCellState.GOOD
    current -> SurfaceCellState.CURRENT
    count > 0 -> SurfaceCellState.WEAK
    else -> SurfaceCellState.UNKNOWN
  }
}
