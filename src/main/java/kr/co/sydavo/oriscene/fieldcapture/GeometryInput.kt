/*
 * Immutable per-frame input: timestamp, tracking flag, points and processing time.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class GeometryInput(
  val frameTimestampNs: Long,
  val tracking: Boolean,
  val points: List<GeometryPoint>,
  val processingTimeMs: Double,
)
