/*
 * Carries the inputs for an observed-scene quality assessment; only observedCellCount and the
 * nullable quality percent must be supplied.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class ObservedSceneQualityInput(
    val observedCellCount: Int,
    val observedSurfaceQualityPercent: Int?,
    val evidenceState: String? = null,
    val observedSurfaceQualityWire: String? = null,
    val coverageMaskMode: String? = null,
    val headingDegrees: Double? = null,
    val operatorTargetDefined: Boolean = false,
    val operatorTargetVerified: Boolean = false,
)
