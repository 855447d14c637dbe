/*
 * Declares what a geometry provider exposes: its id, whether it is available, why not, and an
 * observe step that may return nothing. Also holds the depth-based descriptor and the da3 id with
 * its accepted aliases.
 */
package kr.co.sydavo.oriscene.fieldcapture

interface QuickGeometryProvider {
    val providerId: String
    val available: Boolean
    val unavailableReason: String?

    fun observe(input: GeometryInput): GeometryObservation?
}

internal const val DA3_GEOMETRY_PROVIDER_ID = "da3"

internal val DA3_GEOMETRY_PROVIDER_ALIASES = setOf("da3", "sejong-da3", "sejong-model")

internal val ARCORE_DEPTH_QUICK_GEOMETRY_DESCRIPTOR = QuickGeometryProviderDescriptor(
    id = "arcore-depth",
    version = "1.0",
    provenance = QuickGeometryProvenance.OBSERVED_DEPTH,
    available = true
)

internal fun normalizeDa3GeometryProviderId(providerId: String?): String? {
    // Trims and lowercases first, so " Sejong-DA3 " gives "da3"; null, blank or unknown ids give
    // null.
    val normalized = providerId?.trim()?.lowercase().orEmpty()
    return DA3_GEOMETRY_PROVIDER_ID.takeIf { normalized in DA3_GEOMETRY_PROVIDER_ALIASES }
}
