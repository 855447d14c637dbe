// Stand-in for ARCore's Pose: a rigid transform (translation plus unit quaternion x, y, z, w) from a
// local frame to the world frame.
package com.google.ar.core

class Pose internal constructor(t: FloatArray, q: FloatArray) {
    private val t = t.copyOf(3)
    private val q = q.copyOf(4)

    val translation: FloatArray get() = t.copyOf()
    val rotationQuaternion: FloatArray get() = q.copyOf()

    fun tx(): Float = t[0]
    fun ty(): Float = t[1]
    fun tz(): Float = t[2]
    fun qx(): Float = q[0]
    fun qy(): Float = q[1]
    fun qz(): Float = q[2]
    fun qw(): Float = q[3]

    /** Writes the 4x4 column-major matrix. */
    fun toMatrix(out: FloatArray, offset: Int) {
        val (x, y, z, w) = q
        val r = floatArrayOf(
            1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0f,
            2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0f,
            2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0f,
            t[0], t[1], t[2], 1f,
        )
        r.copyInto(out, offset)
    }
}
