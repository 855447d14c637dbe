/*
 * One 3D point with confidence and source label; provenance defaults to OBSERVED.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class GeometryPoint(
  val x: Float,
  val y: Float,
  val z: Float,
  val confidence: Float,
  val source: String,
  val provenance: SpatialProvenance = SpatialProvenance.OBSERVED,
)
