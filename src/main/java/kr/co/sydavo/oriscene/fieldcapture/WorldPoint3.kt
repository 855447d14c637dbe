/*
 * Holds a point as three float coordinates.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class WorldPoint3(
    val x: Float,
    val y: Float,
    val z: Float,
) {
    /**
     * False if any coordinate is NaN or infinite.
     */
    fun isFinite(): Boolean = x.isFinite() && y.isFinite() && z.isFinite()
}
