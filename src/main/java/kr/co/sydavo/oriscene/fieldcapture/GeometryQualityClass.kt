/*
 * Quality grades for geometry, each with an identical wire string.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class GeometryQualityClass(val wireValue: String) {
  GOOD("GOOD"),
  LIMITED("LIMITED"),
  POOR("POOR"),
  UNAVAILABLE("UNAVAILABLE"),
}
