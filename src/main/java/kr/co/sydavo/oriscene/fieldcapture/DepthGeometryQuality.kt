/*
 * Holds the depth and mesh metrics of a depth capture and a coarse geometry grade derived from
 * them. Instances come from the companion: unavailable builds an empty result, and classify turns
 * raw counts into ratios, asks a DepthRangePolicy for a range class from the median depth, then
 * grades the geometry from tracking, coverage and triangle acceptance.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class DepthGeometryQuality(
    val validPixelCount: Int,
    val validPixelRatio: Float,
    val sampledVertexCount: Int,
    val sampledValidVertexRatio: Float,
    val medianDepthMeters: Float?,
    val p90DepthMeters: Float?,
    val acceptedTriangleCount: Int,
    val rejectedTriangleCount: Int,
    val triangleAcceptanceRatio: Float,
    val rawConfidenceAvailable: Boolean,
    val meanRawConfidence: Float?,
    val trackingValid: Boolean,
    val rangeClass: DepthRangeClass,
    val geometryQuality: GeometryQualityClass
) {
    companion object {
        /**
         * Zeroes every count and ratio, nulls the depth and confidence statistics, and fixes the
         * range at UNKNOWN and the grade at UNAVAILABLE; only the two flags pass through.
         */
        fun unavailable(
            trackingValid: Boolean = false,
            rawConfidenceAvailable: Boolean = false
        ): DepthGeometryQuality = DepthGeometryQuality(
            validPixelCount = 0,
            validPixelRatio = 0f,
            sampledVertexCount = 0,
            sampledValidVertexRatio = 0f,
            medianDepthMeters = null,
            p90DepthMeters = null,
            acceptedTriangleCount = 0,
            rejectedTriangleCount = 0,
            triangleAcceptanceRatio = 0f,
            rawConfidenceAvailable = rawConfidenceAvailable,
            meanRawConfidence = null,
            trackingValid = trackingValid,
            rangeClass = DepthRangeClass.UNKNOWN,
            geometryQuality = GeometryQualityClass.UNAVAILABLE
        )

        fun classify(
            validPixelCount: Int,
            totalPixels: Int,
            sampledVertexCount: Int,
            sampledValidVertices: Int,
            medianDepthMeters: Float?,
            p90DepthMeters: Float?,
            acceptedTriangleCount: Int,
            rejectedTriangleCount: Int,
            rawConfidenceAvailable: Boolean,
            meanRawConfidence: Float?,
            trackingValid: Boolean,
            policy: DepthRangePolicy = DepthRangePolicy.DEFAULT
        ): DepthGeometryQuality {
            // Each ratio falls back to 0 when its denominator is zero or negative, so no NaN or
            // infinity reaches the grade; 1200 valid of 10000 pixels gives 0.12.
            val validPixelRatio = if (totalPixels <= 0) 0f else validPixelCount.toFloat() / totalPixels.toFloat()
            val sampledValidRatio = if (sampledVertexCount <= 0) 0f else sampledValidVertices.toFloat() / sampledVertexCount.toFloat()
            // Acceptance is measured over accepted plus rejected triangles, e.g. 7 accepted and 13
            // rejected give 0.35.
            val considered = acceptedTriangleCount + rejectedTriangleCount
            val acceptanceRatio = if (considered <= 0) 0f else acceptedTriangleCount.toFloat() / considered.toFloat()
            val range = policy.rangeClass(medianDepthMeters)
            // Grade from triangle acceptance, sampled vertex coverage and valid pixel coverage
            val quality = when {
                // Checked first, so a capture without tracking or without valid pixels is
                // UNAVAILABLE whatever its other ratios.
                !trackingValid || validPixelCount <= 0 -> GeometryQualityClass.UNAVAILABLE
                // With no accepted triangles the grade is POOR however good the coverage.
                acceptedTriangleCount <= 0 && sampledValidRatio < 0.08f -> GeometryQualityClass.POOR
                acceptedTriangleCount <= 0 -> GeometryQualityClass.POOR
                // GOOD needs all three thresholds at once; the comparisons are inclusive, so 0.35,
                // 0.20 and 0.08 exactly still qualify.
                acceptanceRatio >= 0.35f && sampledValidRatio >= 0.20f && validPixelRatio >= 0.08f -> GeometryQualityClass.GOOD
                // LIMITED needs only one ratio at 0.12 or above; acceptance 0.10 with sampled
                // coverage 0.15 is LIMITED, both below 0.12 fall to POOR.
                acceptanceRatio >= 0.12f || sampledValidRatio >= 0.12f -> GeometryQualityClass.LIMITED
                else -> GeometryQualityClass.POOR
            }
            // Only the derived ratios are kept, so totalPixels and sampledValidVertices cannot be
            // read back from the result.
            return DepthGeometryQuality(
                validPixelCount = validPixelCount,
                validPixelRatio = validPixelRatio,
                sampledVertexCount = sampledVertexCount,
                sampledValidVertexRatio = sampledValidRatio,
                medianDepthMeters = medianDepthMeters,
                p90DepthMeters = p90DepthMeters,
                acceptedTriangleCount = acceptedTriangleCount,
                rejectedTriangleCount = rejectedTriangleCount,
                triangleAcceptanceRatio = acceptanceRatio,
                rawConfidenceAvailable = rawConfidenceAvailable,
                meanRawConfidence = meanRawConfidence,
                trackingValid = trackingValid,
                rangeClass = range,
                geometryQuality = quality
            )
        }
    }
}
