/*
 * Passes through a geometry input only while tracking and when it has points, keeping just the
 * points marked as observed and tagging the observation with this provider's id and observed
 * provenance.
 */
package kr.co.sydavo.oriscene.fieldcapture

class ArCoreQuickGeometryProvider : QuickGeometryProvider {
    override val providerId: String = "arcore-point-depth"
    override val available: Boolean = true
    override var unavailableReason: String? = null
        private set

    override fun observe(input: GeometryInput): GeometryObservation? {
        if (!input.tracking || input.points.isEmpty()) {
            return null
        }
        // The filter can leave an empty point list, and an observation is still returned in that
        // case.
        return GeometryObservation(
            frameTimestampNs = input.frameTimestampNs,
            points = input.points.filter { it.provenance == SpatialProvenance.OBSERVED },
            providerId = providerId,
            processingTimeMs = input.processingTimeMs,
            provenance = SpatialProvenance.OBSERVED,
        )
    }
}
