/*
 * Holds two fixed float sizes, named in meters, as compile-time constants.
 */
package kr.co.sydavo.oriscene.fieldcapture

object MeshTopologyDefaults {
    const val MESH_TOPOLOGY_WELD_METERS = 0.005f

    const val COVERAGE_VOXEL_METERS = 0.04f
}
