/*
 * Integer triple naming a voxel cell; value equality makes it usable as a map key.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class WorldVoxelKey(
    val x: Int,
    val y: Int,
    val z: Int
)
