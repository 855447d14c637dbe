/*
 * Decides, per mesh triangle, whether its accumulated capture evidence is good enough for
 * reconstruction and how the triangle is drawn. Callers fold each sighting into
 * TriangleQualityEvidence through evidenceFromVertices or accumulate. They then pass the result,
 * with the triangle's MeshStabilityState, to tryPromote and displayClass, which both test it with
 * isEligible against the same ReconstructionEligiblePolicy. displayStyle maps the resulting class
 * to wire and fill flags, and rgbThroughAllowed adds frame-level gates on top.
 */
package kr.co.sydavo.oriscene.fieldcapture

/**
 * Accumulation and display rules for reconstruction-eligible triangles.
 */
object ReconstructionEligible {
    /**
     * Default thresholds used by every method here that is not handed a policy.
     */
    val DEFAULT = ReconstructionEligiblePolicy()

    /**
     * An already promoted triangle shows as ELIGIBLE without rechecking its evidence. A STABLE one
     * is tested live, so it can display as ELIGIBLE before tryPromote changes its state. Every
     * other state shows as MISSING.
     */
    fun displayClass(
        stability: MeshStabilityState,
        evidence: TriangleQualityEvidence,
        policy: ReconstructionEligiblePolicy = DEFAULT
    ): ReconstructionDisplayClass = when (stability) {
        MeshStabilityState.RECONSTRUCTION_ELIGIBLE -> ReconstructionDisplayClass.ELIGIBLE
        MeshStabilityState.STABLE -> if (isEligible(evidence, policy)) {
            ReconstructionDisplayClass.ELIGIBLE
        } else {
            ReconstructionDisplayClass.INSUFFICIENT
        }
        else -> ReconstructionDisplayClass.MISSING
    }

    /**
     * All seven tests must pass: counts and confidence are lower bounds and residual is an upper
     * bound. With DEFAULT, 3 observations, 2 each of good focus, exposure, motion and viewpoints,
     * confidence 0.45 and residual 0.02 m pass exactly at the limits.
     */
    fun isEligible(
        evidence: TriangleQualityEvidence,
        policy: ReconstructionEligiblePolicy = DEFAULT
    ): Boolean =
        evidence.observationCount >= policy.minObservations &&
            evidence.goodFocusObservations >= policy.minGoodFocus &&
            evidence.goodExposureObservations >= policy.minGoodExposure &&
            evidence.goodMotionObservations >= policy.minGoodMotion &&
            evidence.viewpointCount >= policy.minViewpoints &&
            evidence.depthConfidence >= policy.minDepthConfidence &&
            evidence.residualMeters <= policy.maxResidualMeters

    /**
     * Promotion is one-way: an eligible triangle stays eligible even if later evidence would fail.
     * Only STABLE can be promoted, and other states pass through unchanged.
     */
    fun tryPromote(
        current: MeshStabilityState,
        evidence: TriangleQualityEvidence,
        policy: ReconstructionEligiblePolicy = DEFAULT
    ): MeshStabilityState =
        when (current) {
            MeshStabilityState.RECONSTRUCTION_ELIGIBLE -> MeshStabilityState.RECONSTRUCTION_ELIGIBLE
            MeshStabilityState.STABLE ->
                if (isEligible(evidence, policy)) MeshStabilityState.RECONSTRUCTION_ELIGIBLE
                else MeshStabilityState.STABLE
            else -> current
        }

    /**
     * Counts grow by at most one per call, while confidence keeps the highest value seen and
     * residual the lowest. A single good frame therefore meets those two thresholds for good; for
     * example, a previous confidence of 0.6 and a new 0.3 keeps 0.6.
     */
    fun accumulate(
        previous: TriangleQualityEvidence,
        focusGood: Boolean,
        exposureGood: Boolean,
        motionGood: Boolean,
        newViewpoint: Boolean,
        depthConfidence: Float,
        residualMeters: Float
    ): TriangleQualityEvidence =
        TriangleQualityEvidence(
            observationCount = previous.observationCount + 1,
            goodFocusObservations = previous.goodFocusObservations + if (focusGood) 1 else 0,
            goodExposureObservations = previous.goodExposureObservations + if (exposureGood) 1 else 0,
            goodMotionObservations = previous.goodMotionObservations + if (motionGood) 1 else 0,
            viewpointCount = previous.viewpointCount + if (newViewpoint) 1 else 0,
            depthConfidence = maxOf(previous.depthConfidence, depthConfidence),
            residualMeters = minOf(previous.residualMeters, residualMeters)
        )

    /**
     * Only ELIGIBLE fills with RGB. INSUFFICIENT draws a dashed wire with no fill, and MISSING
     * emits neither wire nor fill.
     */
    fun displayStyle(displayClass: ReconstructionDisplayClass): ReconstructionDisplayStyle =
        when (displayClass) {
            ReconstructionDisplayClass.ELIGIBLE -> ReconstructionDisplayStyle(
                fillRgb = true,
                emitWire = true,
                dashed = false,
                thin = false,
                wireColor = ELIGIBLE_WIRE_COLOR
            )
            ReconstructionDisplayClass.INSUFFICIENT -> ReconstructionDisplayStyle(
                fillRgb = false,
                emitWire = true,
                dashed = true,
                thin = false,
                wireColor = INSUFFICIENT_WIRE_COLOR
            )
            ReconstructionDisplayClass.MISSING -> ReconstructionDisplayStyle(
                fillRgb = false,
                emitWire = false,
                dashed = false,
                thin = false,
                wireColor = MISSING_FILL_COLOR
            )
        }

    /**
     * Passes only when tracking, pose, the depth check delegated to DepthOcclusionPolicy and an
     * eligible region all hold. Short-circuiting means DepthOcclusionPolicy is not consulted once
     * tracking or pose has failed.
     */
    fun rgbThroughAllowed(
        trackingValid: Boolean,
        poseValid: Boolean,
        depthValid: Boolean,
        eligibleRegionPresent: Boolean
    ): Boolean =
        trackingValid &&
            poseValid &&
            DepthOcclusionPolicy.rgbThroughAllowed(depthValid) &&
            eligibleRegionPresent

    /**
     * A frame counts as a new viewpoint when there is no earlier sighting
     * (lastSeenFrame <= 0) or at least two frames have passed since it.
     */
    fun isNewViewpoint(currentFrame: Long, lastSeenFrame: Long): Boolean =
        lastSeenFrame <= 0L || currentFrame - lastSeenFrame >= 2L

    fun evidenceFromVertices(
        previous: TriangleQualityEvidence,
        confidenceA: Float,
        confidenceB: Float,
        confidenceC: Float,
        residualMeters: Float,
        newViewpoint: Boolean,
        policy: ReconstructionEligiblePolicy = DEFAULT
    ): TriangleQualityEvidence {
        // The weakest vertex sets the triangle's confidence, clamped to 0..1. For example, 0.9,
        // 0.4 and 0.7 give 0.4, below the default 0.45, so this sighting adds no good focus or
        // exposure count.
        val depthConfidence = minOf(confidenceA, confidenceB, confidenceC).coerceIn(0f, 1f)
        // Negative residuals count as zero both for the threshold test and for the minimum that
        // accumulate keeps.
        val safeResidual = residualMeters.coerceAtLeast(0f)
        val goodDepth = depthConfidence >= policy.minDepthConfidence
        val goodResidual = safeResidual <= policy.maxResidualMeters
        // The focus and exposure flags both come from the depth-confidence test, and the motion
        // flag comes from the residual test. The raw confidence and residual are still passed on
        // for max and min tracking.
        return accumulate(
            previous = previous,
            focusGood = goodDepth,
            exposureGood = goodDepth,
            motionGood = goodResidual,
            newViewpoint = newViewpoint,
            depthConfidence = depthConfidence,
            residualMeters = safeResidual
        )
    }
}

/**
 * These four-float colors are shared by reference with every style displayStyle returns, so
 * writing into one array changes all of those styles.
 */
val ELIGIBLE_WIRE_COLOR = floatArrayOf(1f, 1f, 1f, 0.95f)
val INSUFFICIENT_WIRE_COLOR = floatArrayOf(0f, 0f, 0f, 1f)
val MISSING_FILL_COLOR = floatArrayOf(0f, 0f, 0f, 1f)
