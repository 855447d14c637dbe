/*
 * Bundles user display options, thermal state and optional mesh and draw timings in milliseconds.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class LiveMeshAdaptiveInput(
    val userOptions: LiveMeshDisplayOptions,
    val thermalState: String,
    val meshUpdateMs: Double?,
    val drawFrameMs: Double? = null,
)
