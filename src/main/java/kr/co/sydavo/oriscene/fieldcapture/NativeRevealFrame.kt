/*
 * Holds one native reveal result: a mask byte buffer with its width, height and validity flag,
 * plus counters for regions, pixels, voxels and fine points.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class NativeRevealFrame(
    val pixels: ByteArray,
    val width: Int,
    val height: Int,
    val valid: Boolean,
    val projectedRegionCount: Int,
    val openPixelCount: Int,
    val corePixelCount: Int,
    val readyVoxelCount: Int,
    val newlyOpenedVoxelCount: Int,
    val openedVoxelCount: Int,
    val currentEligibleFinePointCount: Int,
    val addedPersistentFinePointCount: Int,
    val eligibleFinePointCount: Int,
    val persistentFineSaturated: Boolean,
    val requiredPixelCount: Int,
    val pixelsWritten: Int
) {
    /**
     * Keeps only the mask fields and drops the voxel and fine-point counters; pixels is passed as
     * the same array reference, not a copy.
     */
    fun asEligibleDisplayMaskFrame(): EligibleDisplayMaskFrame = EligibleDisplayMaskFrame(
        pixels = pixels,
        width = width,
        height = height,
        valid = valid,
        projectedRegionCount = projectedRegionCount,
        openPixelCount = openPixelCount,
        corePixelCount = corePixelCount
    )
}
