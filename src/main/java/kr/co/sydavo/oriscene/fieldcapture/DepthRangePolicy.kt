/*
 * Checks depth samples against a minimum and a hard maximum distance, in millimeters or meters,
 * and sorts a median depth into NEAR, MID or FAR bands.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.absoluteValue

/**
 * Distance limits for depth samples. Values are stored in meters; the millimeter limits are
 * derived from them.
 */
data class DepthRangePolicy(
    val minimumMeters: Float = 0.15f,
    val geometryHardMaximumMeters: Float = 65.0f,
    val nearRangeMeters: Float = 5.0f,
    val mediumRangeMeters: Float = 15.0f,
) {
    /**
     * Construction throws IllegalArgumentException unless 0 <= minimum < near < medium <= hard
     * maximum.
     */
    init {
        require(minimumMeters >= 0.0f)
        require(geometryHardMaximumMeters > minimumMeters)
        require(nearRangeMeters > minimumMeters)
        require(mediumRangeMeters > nearRangeMeters)
        require(geometryHardMaximumMeters >= mediumRangeMeters)
    }

    /**
     * Truncates toward zero, so the defaults give 150 and 65000.
     */
    val minimumMillimeters: Int
        get() = (minimumMeters * 1000.0f).toInt()
    val geometryHardMaximumMillimeters: Int
        get() = (geometryHardMaximumMeters * 1000.0f).toInt()

    fun isDepthSamplePhysicallyValid(millimeters: Int): Boolean {
        return millimeters >= this.minimumMillimeters &&
            millimeters <= this.geometryHardMaximumMillimeters
    }

    fun isDepthMetersPhysicallyValid(meters: Float): Boolean {
        // Rejects infinities; NaN fails too, since every comparison with NaN is false.
        return meters.absoluteValue <= Float.MAX_VALUE &&
            meters >= this.minimumMeters &&
            meters <= this.geometryHardMaximumMeters
    }

    fun rangeClass(medianDepthMeters: Float?): DepthRangeClass {
        val median = medianDepthMeters ?: return DepthRangeClass.UNKNOWN
        // Bounds are inclusive, so with defaults 5.0 m is NEAR, 15.0 m MID, 65.0 m FAR, and
        // anything larger UNKNOWN.
        if (!median.isFinite() || median <= 0.0f) return DepthRangeClass.UNKNOWN
        return when {
            median <= nearRangeMeters -> DepthRangeClass.NEAR
            median <= mediumRangeMeters -> DepthRangeClass.MID
            median <= geometryHardMaximumMeters -> DepthRangeClass.FAR
            else -> DepthRangeClass.UNKNOWN
        }
    }

    companion object {
        val DEFAULT: DepthRangePolicy = DepthRangePolicy()
    }
}
