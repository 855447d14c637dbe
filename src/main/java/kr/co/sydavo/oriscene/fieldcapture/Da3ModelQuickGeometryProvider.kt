/*
 * Describes a geometry provider that runs only on the server. generate returns a result with no
 * frame and the error code DA3_SERVER_ONLY for every input, and the descriptor always reports the
 * provider as unavailable. The descriptor's id comes from normalizeDa3GeometryProviderId with
 * "da3" as the fallback, and its version comes from the trimmed model version or "not-installed".
 */
package kr.co.sydavo.oriscene.fieldcapture

internal class Da3ModelQuickGeometryProvider(
    modelVersion: String?,
    licenseApproved: Boolean,
    private val runtime: SejongGeometryRuntime?,
    requestedProviderId: String? = "da3",
) {
    @Suppress("unused")
    private val licenseApprovedGate = licenseApproved
    /**
     * A blank or whitespace-only version becomes null, so the descriptor shows "not-installed".
     */
    private val normalizedModelVersion = modelVersion?.trim()?.takeIf { it.isNotEmpty() }
    private val canonicalId =
        normalizeDa3GeometryProviderId(requestedProviderId) ?: "da3"

    fun generate(input: QuickGeometryInput): QuickGeometryResult {
        return QuickGeometryResult(
            descriptor = descriptor,
            frame = null,
            errorCode = "DA3_SERVER_ONLY",
        )
    }

    /**
     * Property initializers run in declaration order, so canonicalId and normalizedModelVersion
     * are already set when this descriptor is built.
     */
    val descriptor: QuickGeometryProviderDescriptor =
        QuickGeometryProviderDescriptor(
            id = canonicalId,
            version = normalizedModelVersion ?: "not-installed",
            provenance = QuickGeometryProvenance.MODEL_INFERRED_DA3,
            available = false,
            unavailableReason = "간략 3D는 서버 처리 후 확인합니다.",
        )

    val executionLocation: String = "server"
}
