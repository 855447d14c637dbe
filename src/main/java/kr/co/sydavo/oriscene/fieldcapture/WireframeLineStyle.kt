package kr.co.sydavo.oriscene.fieldcapture

/** Per-channel colour scales for wireframe lines, each within 0..1. */
data class WireframeLineStyle(
    val redScale: Float,
    val greenScale: Float,
    val blueScale: Float,
    val alphaScale: Float,
) {
    /**
     * A NaN value fails these range checks, so construction throws IllegalArgumentException.
     */
    init {
        require(redScale in 0f..1f)
        require(greenScale in 0f..1f)
        require(blueScale in 0f..1f)
        require(alphaScale in 0f..1f)
    }
}
