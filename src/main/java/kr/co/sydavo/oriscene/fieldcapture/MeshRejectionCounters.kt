/*
 * An immutable tally of sampled vertices, rejections by reason and triangle outcomes, plus the
 * range of adaptive edge thresholds seen. merge adds two tallies field by field and combines the
 * threshold ranges while ignoring missing values. toLogFragment prints the result as key=value
 * pairs. The NaN threshold defaults mean that no threshold has been seen yet.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class MeshRejectionCounters(
    val sampledVertices: Int = 0,
    val validSampledVertices: Int = 0,
    val rejectedInvalidDepth: Int = 0,
    val rejectedConfidence: Int = 0,
    val rejectedDiscontinuity: Int = 0,
    val rejectedEdgeLength: Int = 0,
    val rejectedArea: Int = 0,
    val rejectedFacing: Int = 0,
    val rejectedAdjacentNormal: Int = 0,
    val acceptedTriangles: Int = 0,
    val rejectedTriangles: Int = 0,
    val adaptiveEdgeThresholdMin: Float = Float.NaN,
    val adaptiveEdgeThresholdMax: Float = Float.NaN,
) {
    /**
     * Returns a new instance and changes neither operand. For example, a min of NaN merged with
     * 0.8 gives 0.8, and then 0.8 merged with 0.5 gives 0.5.
     */
    fun merge(other: MeshRejectionCounters): MeshRejectionCounters = MeshRejectionCounters(
        sampledVertices = sampledVertices + other.sampledVertices,
        validSampledVertices = validSampledVertices + other.validSampledVertices,
        rejectedInvalidDepth = rejectedInvalidDepth + other.rejectedInvalidDepth,
        rejectedConfidence = rejectedConfidence + other.rejectedConfidence,
        rejectedDiscontinuity = rejectedDiscontinuity + other.rejectedDiscontinuity,
        rejectedEdgeLength = rejectedEdgeLength + other.rejectedEdgeLength,
        rejectedArea = rejectedArea + other.rejectedArea,
        rejectedFacing = rejectedFacing + other.rejectedFacing,
        rejectedAdjacentNormal = rejectedAdjacentNormal + other.rejectedAdjacentNormal,
        acceptedTriangles = acceptedTriangles + other.acceptedTriangles,
        rejectedTriangles = rejectedTriangles + other.rejectedTriangles,
        adaptiveEdgeThresholdMin = minFinite(adaptiveEdgeThresholdMin, other.adaptiveEdgeThresholdMin),
        adaptiveEdgeThresholdMax = maxFinite(adaptiveEdgeThresholdMax, other.adaptiveEdgeThresholdMax),
    )

    /**
     * Gives one line with space-separated pairs, keys matching the property names, and no trailing
     * space.
     */
    fun toLogFragment(): String =
        "sampledVertices=$sampledVertices " +
            "validSampledVertices=$validSampledVertices " +
            "rejectedInvalidDepth=$rejectedInvalidDepth " +
            "rejectedConfidence=$rejectedConfidence " +
            "rejectedDiscontinuity=$rejectedDiscontinuity " +
            "rejectedEdgeLength=$rejectedEdgeLength " +
            "rejectedArea=$rejectedArea " +
            "rejectedFacing=$rejectedFacing " +
            "rejectedAdjacentNormal=$rejectedAdjacentNormal " +
            "acceptedTriangles=$acceptedTriangles " +
            "rejectedTriangles=$rejectedTriangles " +
            "adaptiveEdgeThresholdMin=${formatEdge(adaptiveEdgeThresholdMin)} " +
            "adaptiveEdgeThresholdMax=${formatEdge(adaptiveEdgeThresholdMax)}"

    private companion object {
        /**
         * Infinities count as missing just like NaN. When both inputs are missing, b is returned,
         * so a NaN range stays NaN.
         */
        fun minFinite(a: Float, b: Float): Float = when {
            !a.isFinite() -> b
            !b.isFinite() -> a
            else -> minOf(a, b)
        }

        /**
         * This mirrors minFinite. For example, maxFinite(0.4, Infinity) gives 0.4.
         */
        fun maxFinite(a: Float, b: Float): Float = when {
            !a.isFinite() -> b
            !b.isFinite() -> a
            else -> maxOf(a, b)
        }

        /**
         * For example, 0.12345 prints as "0.123" and NaN prints as "na".
         */
        fun formatEdge(value: Float): String =
            if (value.isFinite()) "%.3f".format(value) else "na"
    }
}
