/*
 * Distance bands for depth, each with a wireValue string equal to its name.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class DepthRangeClass(val wireValue: String) {
    NEAR("NEAR"),
    MID("MID"),
    FAR("FAR"),
    UNKNOWN("UNKNOWN"),
}
