/*
 * Carries a pose translation plus optional east/up/north meter offsets used as relocalization
 * hints.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class RelocalizationPoseHint(
    val translationX: Float,
    val translationY: Float,
    val translationZ: Float,
    val eastMeters: Double? = null,
    val upMeters: Double? = null,
    val northMeters: Double? = null
)
