package kr.co.sydavo.oriscene.fieldcapture

/**
 * 삼각형 평가를 위한 입력 증거.
 */
data class TriangleQualityEvidence(
    val observationCount: Int = 0,
    val goodFocusObservations: Int = 0,
    val goodExposureObservations: Int = 0,
    val goodMotionObservations: Int = 0,
    val viewpointCount: Int = 0,
    val depthConfidence: Float = 0f,
    val residualMeters: Float = Float.MAX_VALUE,
)
