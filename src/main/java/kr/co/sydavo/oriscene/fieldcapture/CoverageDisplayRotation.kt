/*
 * Four quarter-turn display rotations, from zero to 270 degrees.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class CoverageDisplayRotation {
    ROTATION_0,
    ROTATION_90,
    ROTATION_180,
    ROTATION_270
}
