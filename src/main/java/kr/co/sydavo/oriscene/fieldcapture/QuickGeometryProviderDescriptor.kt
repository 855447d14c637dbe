/*
 * Identifies a geometry provider by id, version, provenance, availability and optional reason.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class QuickGeometryProviderDescriptor(
    val id: String,
    val version: String,
    val provenance: QuickGeometryProvenance,
    val available: Boolean,
    val unavailableReason: String? = null,
)
