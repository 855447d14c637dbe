/*
 * Lists the capture performance modes with their wire strings; fromWireValue turns null or unknown
 * text into BALANCED.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class CapturePerformanceMode(val wireValue: String) {
  FULL("full"),
  BALANCED("balanced"),
  CONSTRAINED("constrained");

  companion object {
    fun fromWireValue(value: String?): CapturePerformanceMode =
      entries.firstOrNull { it.wireValue == value } ?: BALANCED
  }
}
