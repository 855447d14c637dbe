// Stand-in for what ARCore's camera sees: a room (floor at y = 0, ceiling at 2.8 m, walls at x = ±3 m
// and z = ±4 m, y up) and a camera that circles its middle at 1.4 m height, 1.2 m from the centre, at
// 0.25 rad/s, looking along its path and 25° down. Depth, confidence, shading and feature points are
// cast from that geometry.
package com.google.ar.core

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

internal object RoomScene {
    private val min = floatArrayOf(-3f, 0f, -4f)
    private val max = floatArrayOf(3f, 2.8f, 4f)
    private val light = floatArrayOf(0f, 2.8f, 0f)

    /** Feature points every 0.5 m on the floor and the four walls. */
    val features: FloatArray = buildList {
        for (i in 0..12) for (k in 0..16) add(floatArrayOf(-3f + i * 0.5f, 0f, -4f + k * 0.5f))
        for (i in 0..12) for (j in 1..5) { add(floatArrayOf(-3f + i * 0.5f, j * 0.5f, -4f)); add(floatArrayOf(-3f + i * 0.5f, j * 0.5f, 4f)) }
        for (k in 0..16) for (j in 1..5) { add(floatArrayOf(-3f, j * 0.5f, -4f + k * 0.5f)); add(floatArrayOf(3f, j * 0.5f, -4f + k * 0.5f)) }
    }.flatMap { it.asList() }.toFloatArray()

    fun cameraPose(seconds: Double): Pose {
        val theta = 0.25 * seconds
        // Yaw -theta about y, then pitch -25° about x: the camera (looking along -z) faces along the circle.
        val halfYaw = -theta / 2
        val halfPitch = Math.toRadians(-25.0) / 2
        val cy = cos(halfYaw); val sy = sin(halfYaw); val cx = cos(halfPitch); val sx = sin(halfPitch)
        return Pose(
            floatArrayOf((1.2 * cos(theta)).toFloat(), 1.4f, (1.2 * sin(theta)).toFloat()),
            floatArrayOf((cy * sx).toFloat(), (sy * cx).toFloat(), (-sy * sx).toFloat(), (cy * cx).toFloat()),
        )
    }

    /**
     * Casts a ray from [o] along [d] (world) to the room's inside. Returns the ray parameter of the hit
     * and writes the hit point and the cosine between ray and surface normal into [hit] (x, y, z, cos).
     */
    fun cast(o: FloatArray, d: FloatArray, hit: FloatArray): Float {
        var best = Float.MAX_VALUE
        var axis = 0
        for (a in 0..2) {
            val t = when {
                d[a] > 0f -> (max[a] - o[a]) / d[a]
                d[a] < 0f -> (min[a] - o[a]) / d[a]
                else -> Float.MAX_VALUE
            }
            if (t < best) { best = t; axis = a }
        }
        for (a in 0..2) hit[a] = o[a] + best * d[a]
        hit[3] = abs(d[axis]) / sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2])
        return best
    }

    /** Grey level 0..255 of a surface point lit by one lamp in the middle of the ceiling. */
    fun shade(hit: FloatArray): Int {
        val lx = light[0] - hit[0]; val ly = light[1] - hit[1]; val lz = light[2] - hit[2]
        val d2 = lx * lx + ly * ly + lz * lz
        val n = when {
            hit[1] <= min[1] + 1e-4f || hit[1] >= max[1] - 1e-4f -> abs(ly)
            abs(hit[0]) >= max[0] - 1e-4f -> abs(lx)
            else -> abs(lz)
        }
        return (40 + 215 * (n / sqrt(d2)) / (1 + d2 / 8)).toInt().coerceIn(0, 255)
    }
}
