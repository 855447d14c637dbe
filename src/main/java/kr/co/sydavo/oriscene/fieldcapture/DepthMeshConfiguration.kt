/*
 * Holds the thresholds for building a mesh from depth samples, takes its range and confidence
 * defaults from DepthRangePolicy.DEFAULT and DepthSampleGate, and rejects inconsistent
 * combinations when constructed.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class DepthMeshConfiguration(
    val enabled: Boolean = true,
    val minimumDepthMeters: Float = 0f,
    val maximumDepthMeters: Float = DepthRangePolicy.DEFAULT.geometryHardMaximumMeters,
    val minimumConfidence: Int = DepthSampleGate.DEFAULT_FAR_MINIMUM_CONFIDENCE,
    val confidenceUnavailableFallback: ConfidenceUnavailableFallback =
        ConfidenceUnavailableFallback.ALLOW_DEPTH_ONLY,

    // Absolute depth disagreement
    val absoluteDiscontinuityMeters: Float = .12f,

    // Relative disagreement at distance
    val relativeDiscontinuity: Float = .08f,
    val maximumWorldEdgeMeters: Float = 8f,

    val adaptiveEdgeEnabled: Boolean = true,
    val adaptiveEdgeFactor: Float = 2.5f,
    val minimumAllowedWorldEdgeMeters: Float = .08f,

    val minimumTriangleAreaSquareMeters: Float = .0001f,
    val minimumCameraFacingNormalDot: Float = .05f,
    val minimumAdjacentNormalDot: Float = .50f,

    val maximumTrianglesPerFrame: Int = 3200,
    val rangePolicy: DepthRangePolicy = DepthRangePolicy.DEFAULT,
) {
    /**
     * Each check throws IllegalArgumentException, so a bad constructor or copy(...) call fails at
     * once; for example maximumDepthMeters = 0 with the default minimum of 0 is rejected.
     */
    init {
        require(minimumDepthMeters >= 0f)
        require(maximumDepthMeters > minimumDepthMeters)
        // Confidence is bounded to 0..255, the range of an unsigned 8-bit value.
        require(minimumConfidence in 0..255)
        require(absoluteDiscontinuityMeters >= 0f)
        require(relativeDiscontinuity >= 0f)
        require(maximumWorldEdgeMeters > 0f)
        require(adaptiveEdgeFactor > 0f)
        require(minimumAllowedWorldEdgeMeters > 0f)
        // The adaptive edge floor may equal the hard cap but not exceed it; the defaults satisfy
        // this with 0.08 ≤ 8 m.
        require(minimumAllowedWorldEdgeMeters <= maximumWorldEdgeMeters)
        require(minimumTriangleAreaSquareMeters >= 0f)
        require(minimumCameraFacingNormalDot in -1f..1f)
        require(minimumAdjacentNormalDot in -1f..1f)
        // Zero is accepted here, so a budget of no triangles per frame passes validation.
        require(maximumTrianglesPerFrame >= 0)
    }
}
