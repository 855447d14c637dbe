/*
 * A frame's geometry points tagged with provider id, processing time and provenance.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class GeometryObservation(
  val frameTimestampNs: Long,
  val points: List<GeometryPoint>,
  val providerId: String,
  val processingTimeMs: Double,
  val provenance: SpatialProvenance,
)
