/*
 * Builds a two-part scene assessment from capture inputs: a surface-quality level and a
 * completeness level. Surface quality is chosen from the first source that yields a value: an
 * explicit wire string, which may be an enum wire value or an evidence-state string; then the
 * evidence state; then a percentage clamped to 0..100 and bucketed by two thresholds. Completeness
 * depends only on the operator-target flags.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal fun assessObservedSceneQuality(input: ObservedSceneQualityInput): ObservedSceneQualityAssessment =
    ObservedSceneQualityAssessment(
        observedSurfaceQuality = productObservedSurfaceQuality(input),
        sceneCompleteness = productSceneCompleteness(input),
    )

/**
 * Unrecognized or null states give null so callers can fall through to their next source; both
 * "limited" and "critical" collapse to INSUFFICIENT.
 */
internal fun mapEvidenceStateToObservedSurfaceQuality(evidenceState: String?): ObservedSurfaceQuality? =
    when (evidenceState) {
        "good" -> ObservedSurfaceQuality.GOOD
        "warning" -> ObservedSurfaceQuality.USABLE
        "limited", "critical" -> ObservedSurfaceQuality.INSUFFICIENT
        "unobserved" -> ObservedSurfaceQuality.UNKNOWN
        else -> null
    }

private fun productObservedSurfaceQuality(input: ObservedSceneQualityInput): ObservedSurfaceQuality {
    coerceProductOrEvidence(input.observedSurfaceQualityWire)?.let { return it }

    // With no observed cells and no percentage, nothing is left to bucket, so the evidence state
    // decides, or UNKNOWN if it maps to nothing.
    val noObservedSignal =
        input.observedCellCount <= 0 &&
            input.observedSurfaceQualityPercent == null
    if (noObservedSignal) {
        return mapEvidenceStateToObservedSurfaceQuality(input.evidenceState) ?: ObservedSurfaceQuality.UNKNOWN
    }

    mapEvidenceStateToObservedSurfaceQuality(input.evidenceState)?.let { return it }

    val percent = input.observedSurfaceQualityPercent ?: return ObservedSurfaceQuality.UNKNOWN
    // Clamping makes out-of-range percentages fall into the end buckets, e.g. 120 becomes 100
    // (GOOD) and -5 becomes 0 (INSUFFICIENT); 34 is INSUFFICIENT, 35 through 69 are USABLE and 70
    // is GOOD.
    val clamped = percent.coerceIn(0, 100)
    return when {
        clamped < OBSERVED_QUALITY_INSUFFICIENT_BELOW -> ObservedSurfaceQuality.INSUFFICIENT
        clamped < OBSERVED_QUALITY_USABLE_BELOW -> ObservedSurfaceQuality.USABLE
        else -> ObservedSurfaceQuality.GOOD
    }
}

private fun productSceneCompleteness(input: ObservedSceneQualityInput): SceneCompleteness {
    // The verified flag is only consulted once a target is defined, so verified-without-target
    // still reports UNKNOWN.
    if (!input.operatorTargetDefined) {
        return SceneCompleteness.UNKNOWN
    }
    return if (input.operatorTargetVerified) {
        SceneCompleteness.TARGET_COMPLETE
    } else {
        SceneCompleteness.PARTIAL
    }
}

private fun coerceProductOrEvidence(value: String?): ObservedSurfaceQuality? {
    if (value == null) {
        return null
    }
    // Exact enum wire values win first, so "good" resolves directly, while "warning" falls through
    // to the evidence mapping and becomes USABLE.
    ObservedSurfaceQuality.entries.firstOrNull { it.wireValue == value }?.let { return it }

    return mapEvidenceStateToObservedSurfaceQuality(value)
}

/**
 * Both thresholds are exclusive upper bounds on the clamped percentage.
 */
internal const val OBSERVED_QUALITY_INSUFFICIENT_BELOW = 35

internal const val OBSERVED_QUALITY_USABLE_BELOW = 70
