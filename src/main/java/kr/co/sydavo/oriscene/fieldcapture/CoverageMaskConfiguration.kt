/*
 * Holds the tuning values for coverage mask generation. The init block checks them once, so a bad
 * value throws IllegalArgumentException when the object is built.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class CoverageMaskConfiguration(
    val enabled: Boolean = true,
    val downsampleFactor: Int = 4,
    val maximumMaskPixels: Int = 65_536,
    val observedCoreRadiusScreenPixels: Float = 10f,
    val featherRadiusScreenPixels: Float = 12f,
    val minimumObservationCount: Int = 2,
    val maximumEvidenceAgeFrames: Long = 10,
    val dimScale: Float = 0.72f,
) {
    init {
        require(downsampleFactor >= 1)
        require(maximumMaskPixels >= 1)
        require(observedCoreRadiusScreenPixels >= 0f)
        require(featherRadiusScreenPixels >= 0f)
        // At 1, generate keeps every voxel; a maximumEvidenceAgeFrames of 0 accepts only evidence
        // aged 0 frames.
        require(minimumObservationCount >= 1)
        require(maximumEvidenceAgeFrames >= 0)
        require(dimScale in 0f..1f)
    }
}
