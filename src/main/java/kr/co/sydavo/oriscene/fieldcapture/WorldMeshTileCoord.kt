/*
 * Integer tile index; fileName maps (1,-2,0) to tile_1_-2_0.owmt.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class WorldMeshTileCoord(
    val x: Int,
    val y: Int,
    val z: Int
) {
    fun fileName(): String = "tile_${x}_${y}_${z}.owmt"
}
