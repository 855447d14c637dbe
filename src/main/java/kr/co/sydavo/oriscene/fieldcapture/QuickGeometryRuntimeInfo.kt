/*
 * Exposes fixed descriptors: the active one is the depth-based descriptor, and the sejong entry
 * reuses the same da3 descriptor.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal object QuickGeometryRuntimeInfo {
    val activeDescriptor: QuickGeometryProviderDescriptor = ARCORE_DEPTH_QUICK_GEOMETRY_DESCRIPTOR
    val da3Descriptor: QuickGeometryProviderDescriptor = Da3ModelQuickGeometryProvider(null, false, null).descriptor
    val sejongDescriptor: QuickGeometryProviderDescriptor = da3Descriptor
}
