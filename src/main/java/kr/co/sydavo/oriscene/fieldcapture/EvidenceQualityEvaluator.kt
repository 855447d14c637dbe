/*
 * Turns a world evidence snapshot plus runtime flags into a displayed quality state. Metrics are
 * derived and classified into a raw state with reasons, then smoothed by hysteresis before the
 * matching copy and wireframe style are attached. The smoothing keeps state across calls in
 * currentState and the candidate fields, so results depend on the order of evaluate calls, and
 * reset() returns the evaluator to UNOBSERVED. Runtime faults, missing evidence and stale evidence
 * bypass the smoothing, while threshold-based changes must repeat over enough distinct evidence
 * versions.
 */
package kr.co.sydavo.oriscene.fieldcapture

class EvidenceQualityEvaluator(
    private val configuration: EvidenceQualityConfiguration = EvidenceQualityConfiguration(),
) {
    private var currentState = EvidenceQualityState.UNOBSERVED
    /**
     * The state waiting to replace currentState, or null when nothing is pending.
     */
    private var candidateState: EvidenceQualityState? = null
    /**
     * The number of distinct evidence versions that have produced candidateState.
     */
    private var candidateCount = 0
    /**
     * Long.MIN_VALUE marks that no version has been counted yet.
     */
    private var candidateEvidenceVersion = Long.MIN_VALUE

    fun reset() {
        currentState = EvidenceQualityState.UNOBSERVED
        clearCandidate()
    }

    /**
     * Hysteresis runs after classify because it needs the raw decision's immediate flag, and the
     * copy and wireframe style follow the stable state, not the raw one.
     */
    fun evaluate(
        snapshot: WorldEvidenceSnapshot,
        runtime: EvidenceRuntimeState,
    ): EvidenceQualityResult {
        val metrics = EvidenceQualityMetrics.from(snapshot)
        val rawDecision = classify(metrics, runtime)
        val stableState = applyHysteresis(
            rawState = rawDecision.state,
            evidenceVersion = metrics.latestEvidenceSourceFrameId,
            immediate = rawDecision.immediate,
        )
        val reasons = rawDecision.reasons.toMutableSet()
        // HYSTERESIS_HOLD marks that the shown state lags behind the raw classification.
        if (stableState != rawDecision.state) {
            reasons += EvidenceQualityReason.HYSTERESIS_HOLD
        }
        // Filtering entries returns the reasons in enum declaration order, whatever order they
        // were added in.
        return EvidenceQualityResult(
            state = stableState,
            rawState = rawDecision.state,
            reasons = EvidenceQualityReason.entries.filter(reasons::contains),
            metrics = metrics,
            copy = evidenceQualityCopy(stableState),
            wireframeStyle = wireframeLineStyle(stableState),
        )
    }

    fun currentState(): EvidenceQualityState = currentState

    /**
     * Checks run in priority order, and the first failure returns one reason with immediate set,
     * so lost tracking with zero voxels reports TRACKING_LOST, not NO_EVIDENCE. Only the threshold
     * path below returns immediate false, and that path yields only CRITICAL, WARNING or GOOD.
     */
    private fun classify(
        metrics: EvidenceQualityMetrics,
        runtime: EvidenceRuntimeState,
    ): Classification {
        if (!runtime.runtimeReady) {
            return Classification(
                state = EvidenceQualityState.LIMITED,
                reasons = setOf(EvidenceQualityReason.RUNTIME_NOT_READY),
                immediate = true,
            )
        }
        if (!runtime.trackingValid) {
            return Classification(
                state = EvidenceQualityState.LIMITED,
                reasons = setOf(EvidenceQualityReason.TRACKING_LOST),
                immediate = true,
            )
        }
        if (!runtime.poseValid) {
            return Classification(
                state = EvidenceQualityState.LIMITED,
                reasons = setOf(EvidenceQualityReason.INVALID_POSE),
                immediate = true,
            )
        }
        if (metrics.voxelCount == 0 || metrics.independentObservationCount == 0) {
            return Classification(
                state = EvidenceQualityState.UNOBSERVED,
                reasons = setOf(EvidenceQualityReason.NO_EVIDENCE),
                immediate = true,
            )
        }
        // An age equal to staleEvidenceFrameCount already counts as stale, and this check is
        // reached only once evidence exists.
        if (runtime.evidenceAgeFrames >= configuration.staleEvidenceFrameCount) {
            return Classification(
                state = EvidenceQualityState.LIMITED,
                reasons = setOf(EvidenceQualityReason.STALE_EVIDENCE),
                immediate = true,
            )
        }

        val reasons = linkedSetOf<EvidenceQualityReason>()
        if (metrics.independentObservationCount < configuration.minimumGoodObservations) {
            reasons += EvidenceQualityReason.INSUFFICIENT_OBSERVATIONS
        }
        val confidence = metrics.meanConfidence
        if (confidence == null) {
            reasons += EvidenceQualityReason.CONFIDENCE_UNAVAILABLE
        } else if (confidence < configuration.minimumGoodConfidence) {
            reasons += EvidenceQualityReason.LOW_CONFIDENCE
        }

        // View diversity and camera baseline have no warning-level limit, so on their own they can
        // produce WARNING but never CRITICAL.
        if (
            metrics.viewDirectionBinCount < configuration.minimumGoodViewDirectionBins ||
            metrics.maximumViewAngleDegrees < configuration.minimumGoodViewAngleDegrees
        ) {
            reasons += EvidenceQualityReason.LIMITED_VIEW_DIVERSITY
        }
        if (metrics.maximumCameraBaselineMeters < configuration.minimumGoodCameraBaselineMeters) {
            reasons += EvidenceQualityReason.SHORT_CAMERA_BASELINE
        }
        if (metrics.maximumPositionResidualMeters > configuration.maximumGoodPositionResidualMeters) {
            reasons += EvidenceQualityReason.HIGH_POSITION_RESIDUAL
        }
        if (metrics.maximumPositionVarianceSquareMeters > configuration.maximumGoodPositionVarianceSquareMeters) {
            reasons += EvidenceQualityReason.HIGH_POSITION_VARIANCE
        }
        if (metrics.minimumNormalConsistency < configuration.minimumGoodNormalConsistency) {
            reasons += EvidenceQualityReason.LOW_NORMAL_CONSISTENCY
        }

        // Any warning-level threshold breach makes the evidence critical; a missing confidence does not.
        val critical =
            metrics.independentObservationCount < configuration.minimumWarningObservations ||
                (metrics.meanConfidence?.let { it < configuration.minimumWarningConfidence } ?: false) ||
                metrics.maximumPositionResidualMeters > configuration.maximumWarningPositionResidualMeters ||
                metrics.maximumPositionVarianceSquareMeters > configuration.maximumWarningPositionVarianceSquareMeters ||
                metrics.minimumNormalConsistency < configuration.minimumWarningNormalConsistency

        // For example, with minimumGoodObservations 5 and minimumWarningObservations 2, three
        // observations add INSUFFICIENT_OBSERVATIONS and give WARNING, while one observation gives
        // CRITICAL.
        val state = when {
            critical -> EvidenceQualityState.CRITICAL
            reasons.isNotEmpty() -> EvidenceQualityState.WARNING
            else -> EvidenceQualityState.GOOD
        }
        return Classification(
            state = state,
            reasons = reasons,
            immediate = false,
        )
    }

    private fun applyHysteresis(
        rawState: EvidenceQualityState,
        evidenceVersion: Long,
        immediate: Boolean,
    ): EvidenceQualityState {
        // Immediate decisions replace the state at once and drop any pending count.
        if (immediate) {
            currentState = rawState
            clearCandidate()
            return currentState
        }

        // Coming from no or limited evidence, GOOD is shown as WARNING until it has been seen often enough.
        if (
            currentState == EvidenceQualityState.UNOBSERVED ||
            currentState == EvidenceQualityState.LIMITED
        ) {
            // The first GOOD version shows WARNING and starts a GOOD candidate at count 1. Because
            // currentState is then WARNING, later GOOD versions continue that count through the
            // general path below, so with promotionEvidenceCount 3, GOOD appears on the third
            // distinct version.
            if (rawState == EvidenceQualityState.GOOD) {
                currentState = EvidenceQualityState.WARNING
                recordCandidate(rawState, evidenceVersion)
                if (candidateCount >= configuration.promotionEvidenceCount) {
                    currentState = rawState
                    clearCandidate()
                }
            } else {
                // CRITICAL or WARNING coming from here is taken as-is, with no waiting.
                currentState = rawState
                clearCandidate()
            }
            return currentState
        }

        // Seeing the current state again drops the candidate, so when a run of GOOD seen from
        // WARNING is interrupted, its count restarts at 1.
        if (rawState == currentState) {
            clearCandidate()
            return currentState
        }

        // Raw states on this path are only CRITICAL, WARNING or GOOD, so rank decides direction.
        // For example, GOOD to CRITICAL is a demotion and needs demotionEvidenceCount versions.
        val promotion = qualityRank(rawState) > qualityRank(currentState)
        val requiredCount = if (promotion) {
            configuration.promotionEvidenceCount
        } else {
            configuration.demotionEvidenceCount
        }
        recordCandidate(rawState, evidenceVersion)
        if (candidateCount >= requiredCount) {
            currentState = rawState
            clearCandidate()
        }
        return currentState
    }

    // Counts a candidate state at most once per evidence version.
    private fun recordCandidate(state: EvidenceQualityState, evidenceVersion: Long) {
        // Switching to a different candidate, for example from WARNING to CRITICAL while in GOOD,
        // restarts the count at zero before this version is counted.
        if (candidateState != state) {
            candidateState = state
            candidateCount = 0
            candidateEvidenceVersion = Long.MIN_VALUE
        }
        // Repeated calls with the same evidence version add nothing, so calling more often cannot
        // by itself force a change.
        if (evidenceVersion != candidateEvidenceVersion) {
            candidateCount++
            candidateEvidenceVersion = evidenceVersion
        }
    }

    private fun clearCandidate() {
        candidateState = null
        candidateCount = 0
        candidateEvidenceVersion = Long.MIN_VALUE
    }

    /**
     * UNOBSERVED and LIMITED share rank 0, but ranks are compared only when neither state involved
     * is UNOBSERVED or LIMITED.
     */
    private fun qualityRank(state: EvidenceQualityState): Int = when (state) {
        EvidenceQualityState.UNOBSERVED -> 0
        EvidenceQualityState.LIMITED -> 0
        EvidenceQualityState.CRITICAL -> 1
        EvidenceQualityState.WARNING -> 2
        EvidenceQualityState.GOOD -> 3
    }

    /**
     * When immediate is true, applyHysteresis adopts state without counting evidence versions.
     */
    private data class Classification(
        val state: EvidenceQualityState,
        val reasons: Set<EvidenceQualityReason>,
        val immediate: Boolean,
    )
}
