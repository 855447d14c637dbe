/*
 * Selection result: chosen source, its freshness, and whether geometry exists.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class GeometrySourceDecision(
  val source: GeometrySource,
  val freshness: GeometryFreshness,
  val geometryExists: Boolean,
)
