/*
 * Value holder for a point's normalized x, y and depth.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class ProjectedCoveragePoint(
    val normalizedX: Float,
    val normalizedY: Float,
    val normalizedDepth: Float
)
