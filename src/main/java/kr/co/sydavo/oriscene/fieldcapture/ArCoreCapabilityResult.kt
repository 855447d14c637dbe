/*
 * Bundles three separate availability flags, for ARCore, its runtime and depth, into one value.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class ArCoreCapabilityResult(
    val arCoreAvailable: Boolean,
    val runtimeAvailable: Boolean,
    val depthAvailable: Boolean,
)
