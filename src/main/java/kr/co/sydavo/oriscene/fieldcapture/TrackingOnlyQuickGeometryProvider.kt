package kr.co.sydavo.oriscene.fieldcapture

/**
 * Deterministic provider that never produces geometry; every result reports the depth geometry
 * as unavailable.
 */
class TrackingOnlyQuickGeometryProvider {
    val descriptor: QuickGeometryProviderDescriptor =
        QuickGeometryProviderDescriptor(
            "tracking-only",
            "1.0",
            QuickGeometryProvenance.TRACKING_ONLY,
            true,
        )

    /**
     * The result never depends on input. It always carries null in the second slot and a fixed
     * reason code.
     */
    fun generate(input: QuickGeometryInput): QuickGeometryResult {
        // Every call returns the same descriptor instance.
        return QuickGeometryResult(
            descriptor,
            null,
            "DEPTH_GEOMETRY_UNAVAILABLE",
        )
    }
}
