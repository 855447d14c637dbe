/*
 * Holds a pose lookup outcome: optional entry, optional delta, match and interpolation flags.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class ArPoseLookupResult(
    val entry: ArPoseHistoryEntry?,
    val deltaNs: Long?,
    val matched: Boolean,
    val interpolated: Boolean = false
)
