package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.abs

/**
 * Gates point-to-plane residuals: an observation is trusted only when its
 * distance along the canonical surface normal to the canonical point is small.
 * Missing normal evidence never rejects an observation.
 */
internal object FusionResidualGate {
    /** Default per-observation gate: 12 mm along the surface normal. */
    const val DEFAULT_MAX_POINT_TO_PLANE_M = 0.012f

    /**
     * Fraction of a frame's association attempts that must be residual rejects
     * before the whole frame stays provisional.
     */
    const val DEFAULT_FRAME_REJECT_FRACTION = 0.45f

    /**
     * Distance (metres) from the observed point to the canonical point measured
     * along the canonical surface normal.
     */
    fun pointToPlaneResidualMeters(
        observedX: Float,
        observedY: Float,
        observedZ: Float,
        canonicalX: Float,
        canonicalY: Float,
        canonicalZ: Float,
        normalX: Float,
        normalY: Float,
        normalZ: Float,
    ): Float {
        val deltaX = observedX - canonicalX
        val deltaY = observedY - canonicalY
        val deltaZ = observedZ - canonicalZ
        // This is a distance in metres only when the normal is unit length.
        return abs(normalX * deltaX + normalY * deltaY + normalZ * deltaZ)
    }

    /**
     * Whether a single observation is consistent with the canonical surface.
     * Candidates without canonical normal evidence are accepted. With normal
     * evidence, finite residuals at or below [maxResidualMeters] are accepted.
     * Residuals up to 1.5x the gate are also accepted, unless [protectStable] is
     * set and the candidate is a [MeshStabilityState.STABLE] surface.
     */
    fun acceptsObservation(
        maxResidualMeters: Float,
        observedX: Float,
        observedY: Float,
        observedZ: Float,
        candidate: SurfaceAssociation.Candidate,
        protectStable: Boolean,
        candidateStability: MeshStabilityState,
    ): Boolean {
        // Missing normal evidence never rejects an observation.
        if (!candidate.hasNormal) return true
        val residual = pointToPlaneResidualMeters(
            observedX, observedY, observedZ,
            candidate.x, candidate.y, candidate.z,
            candidate.normalX, candidate.normalY, candidate.normalZ,
        )
        // A NaN or infinite residual rejects, even though a missing normal would accept.
        if (!residual.isFinite()) return false
        if (residual <= maxResidualMeters) return true
        // Over-gate: stable surfaces keep the strict gate when protected;
        // otherwise a breach within 1.5x the gate is tolerated.
        if (protectStable && candidateStability == MeshStabilityState.STABLE) return false
        // With the default 0.012 m gate, residuals up to 0.018 m pass here.
        return residual <= maxResidualMeters * 1.5f
    }

    /**
     * Whether residual rejects make up at least [rejectFraction] of the frame's
     * attempted associations, so the frame's geometry should stay provisional.
     */
    fun frameShouldStayProvisional(
        associationAttempts: Int,
        residualRejects: Int,
        rejectFraction: Float = DEFAULT_FRAME_REJECT_FRACTION,
    ): Boolean {
        // With no attempts, the frame is never held provisional, which also avoids dividing by
        // zero.
        if (associationAttempts <= 0) return false
        // Inclusive threshold: 9 rejects of 20 attempts is exactly 0.45, which keeps the frame
        // provisional under the default fraction.
        return residualRejects.toFloat() / associationAttempts.toFloat() >= rejectFraction
    }
}
