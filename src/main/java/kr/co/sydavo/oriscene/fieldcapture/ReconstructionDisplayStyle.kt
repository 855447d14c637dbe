/*
 * Sets how a reconstruction is drawn: fill, wire, dashing, thickness, wire color.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class ReconstructionDisplayStyle(
    val fillRgb: Boolean,
    val emitWire: Boolean,
    val dashed: Boolean,
    val thin: Boolean,
    val wireColor: FloatArray
)
