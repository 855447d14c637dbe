/*
 * Origins of selected geometry; each wireValue matches its constant's name.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class GeometrySource(val wireValue: String) {
  DEPTH("DEPTH"),
  DA3("DA3"),
  POINT_CLOUD("POINT_CLOUD"),
  LAST_GOOD("LAST_GOOD"),
  NONE("NONE"),
}
