/*
 * Surface quality levels, each carrying the exact string matched against incoming wire values.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class ObservedSurfaceQuality(val wireValue: String) {
    UNKNOWN("unknown"),
    INSUFFICIENT("insufficient"),
    USABLE("usable"),
    GOOD("good"),
}
