/*
 * Holds effect switches, a frame cost limit and a watchdog length for CoverageEffectController;
 * init rejects invalid values.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class CoverageEffectConfiguration(
    val dimEnabled: Boolean = true,
    val blurEnabled: Boolean = false,
    val maximumEffectFrameCostNs: Long = 4_000_000L,
    val watchdogRecoveryFrames: Int = 30
) {
    init {
        require(maximumEffectFrameCostNs > 0L)
        require(watchdogRecoveryFrames >= 0)
    }
}
