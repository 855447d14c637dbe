/*
 * Freshness states for selected geometry; each wire value is the constant's own name.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class GeometryFreshness(val wireValue: String) {
  FRESH("FRESH"),
  STALE("STALE"),
  TRACKING_LIMITED("TRACKING_LIMITED"),
  INPUT_UNAVAILABLE("INPUT_UNAVAILABLE"),
  FATAL("FATAL"),
}
