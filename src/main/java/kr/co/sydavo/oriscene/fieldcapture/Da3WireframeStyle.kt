package kr.co.sydavo.oriscene.fieldcapture

object Da3WireframeStyle {
    const val FILL_FACES = false
    /** Stroke role for model-inferred DA3 mesh. */
    const val INFERRED_STROKE_ROLE = "model-inferred-da3"
    const val OBSERVED_STROKE_ROLE = "observed-depth"
    /**
     * Dashes set inferred mesh strokes apart from observed-depth strokes.
     */
    val inferredDashPattern = floatArrayOf(2f, 2f)
}
