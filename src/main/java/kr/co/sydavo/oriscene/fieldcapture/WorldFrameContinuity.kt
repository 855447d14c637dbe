/*
 * Lists world-frame continuity states, each with a wire string equal to its name.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class WorldFrameContinuity(val wireValue: String) {
    WORLD_FRAME_STABLE("WORLD_FRAME_STABLE"),
    WORLD_FRAME_JUMP("WORLD_FRAME_JUMP"),
    WORLD_FRAME_RECOVERING("WORLD_FRAME_RECOVERING"),
    WORLD_FRAME_UNKNOWN("WORLD_FRAME_UNKNOWN"),
}
