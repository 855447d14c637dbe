// Issue 6's part of the start: surface evidence and its quality, the coverage and display masks, surface
// fusion and the world-mesh tile store, called as the AR capture view calls them (no JS functions yet).
package kr.co.sydavo.oriscene

import com.facebook.react.ReactHost
import kr.co.sydavo.oriscene.fieldcapture.*

fun fieldMeshExample(host: ReactHost, activity: MainActivity) {
  // A wall 2 m ahead, seen by a camera sliding sideways: five points a frame, x, y, z, confidence.
  val wall = floatArrayOf(0f, 0f, -2f, 1f, 0.1f, 0f, -2f, 1f, 0f, 0.1f, -2f, 0.8f, -0.1f, 0f, -2f, 0.9f, 0f, -0.1f, -2f, 1f)
  val pipeline = EvidenceQualityPipeline()
  for (frame in 1L..8L) {
    val style = pipeline.updateFromObservedPoints(frame, wall, WorldPoint3(-0.35f + 0.1f * (frame - 1), 0f, 0f), true, true, true)
    val result = pipeline.latestResult()
    println("== evidence frame $frame: ${result?.state} ${result?.reasons} ${result?.copy?.labelKorean} style $style")
  }
  println("== evidence lost tracking: ${pipeline.updateFromObservedPoints(9L, wall, WorldPoint3(0f, 0f, 0f), false, true, true)} ${pipeline.latestResult()?.reasons}")

  val identity = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f)
  val perspective = floatArrayOf(1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, -1.002f, -1f, 0f, 0f, -0.2002f, 0f)
  val projection = CoverageProjection(identity, perspective, CoverageDisplayRotation.ROTATION_90)
  val coverage = CoverageMaskGenerator().generate(pipeline.latestSnapshot(), 1080, 1920, projection, CoverageMaskRuntime(true, true, 0L, 1L))
  println("== coverage mask: ${coverage.width}x${coverage.height} valid ${coverage.valid} ${coverage.reason} points ${coverage.projectedPointCount} pixels ${coverage.observedPixelCount}")
  val display = EligibleDisplayMask().generate(floatArrayOf(0f, 0f, -2f, 0.1f, 0f, -2f), 1080, 1920, projection, true, true, true)
  println("== eligible display mask: ${display.width}x${display.height} valid ${display.valid} regions ${display.projectedRegionCount} open ${display.openPixelCount} core ${display.corePixelCount}")

  val fusion = SurfaceFusionEngine()
  repeat(3) { fusion.update(GeometryObservation(it.toLong(), (0 until wall.size / 4).map { i -> GeometryPoint(wall[i * 4], wall[i * 4 + 1], wall[i * 4 + 2], wall[i * 4 + 3], "depth") }, "arcore-depth", 1.0, SpatialProvenance.OBSERVED)) }
  val fused = fusion.snapshot()
  println("== surface fusion: cells ${fused.observedCellCount} good ${fused.goodCellCount} quality ${fused.observedSurfaceQualityPercent}% first ${fused.cells.first()}")

  val tile = WorldMeshTilePayload(WorldMeshTileCoord(0, 0, -1), 0.005f, listOf(WorldMeshTileVertex(0, 0, -400, 0f, 0f, -2f, 3, 8L)), emptyList())
  val file = WorldMeshTileStore.writeTile(activity.filesDir, "example-session", tile)
  println("== tile written: ${file.name} ${file.length()} bytes, read back equal: ${WorldMeshTileStore.readTile(activity.filesDir, "example-session", tile.coord) == tile}")
}
