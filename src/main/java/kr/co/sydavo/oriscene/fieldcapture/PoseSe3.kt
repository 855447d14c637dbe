/*
 * Converts between quaternions in (w, x, y, z) order and 4x4 column-major rigid transforms that
 * hold their translation in elements 12 to 14. interpolateMatrices uses the other functions
 * together: it extracts both rotations with quaternionFromMatrix, blends them with slerp,
 * interpolates the translations linearly and rebuilds a matrix with matrixFromPose. Each
 * quaternion result passes through normalizeQuaternion. The object holds no state.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.sin
import kotlin.math.sqrt

/** SE(3) pose 수학: quaternion/matrix 변환, SLERP 기반 pose 보간. */
object PoseSe3 {
    /**
     * Reads only the upper-left 3x3 block, at indices 0-2, 4-6 and 8-10, so 11 elements are
     * enough. Each branch builds s from the largest of the trace and the diagonal terms, which
     * keeps the divisor large. Example: for the identity the trace is 3, s is 4 and qw is 1.
     */
    fun quaternionFromMatrix(matrix: FloatArray): FloatArray {
        require(matrix.size >= 11)
        val m00 = matrix[0]
        val m10 = matrix[1]
        val m20 = matrix[2]
        val m01 = matrix[4]
        val m11 = matrix[5]
        val m21 = matrix[6]
        val m02 = matrix[8]
        val m12 = matrix[9]
        val m22 = matrix[10]
        val trace = m00 + m11 + m22
        val qw: Float
        val qx: Float
        val qy: Float
        val qz: Float
        if (trace > 0f) {
            val s = sqrt(trace + 1f) * 2f
            qw = 0.25f * s
            qx = (m21 - m12) / s
            qy = (m02 - m20) / s
            qz = (m10 - m01) / s
        } else if (m00 > m11 && m00 > m22) {
            val s = sqrt(1f + m00 - m11 - m22) * 2f
            qw = (m21 - m12) / s
            qx = 0.25f * s
            qy = (m01 + m10) / s
            qz = (m02 + m20) / s
        } else if (m11 > m22) {
            val s = sqrt(1f + m11 - m00 - m22) * 2f
            qw = (m02 - m20) / s
            qx = (m01 + m10) / s
            qy = 0.25f * s
            qz = (m12 + m21) / s
        } else {
            val s = sqrt(1f + m22 - m00 - m11) * 2f
            qw = (m10 - m01) / s
            qx = (m02 + m20) / s
            qy = (m12 + m21) / s
            qz = 0.25f * s
        }
        return normalizeQuaternion(qw, qx, qy, qz)
    }

    fun matrixFromPose(
        tx: Float,
        ty: Float,
        tz: Float,
        qw: Float,
        qx: Float,
        qy: Float,
        qz: Float
    ): FloatArray {
        // An all-zero quaternion normalizes to zeros, and the rotation block then comes out as the
        // identity.
        val q = normalizeQuaternion(qw, qx, qy, qz)
        val w = q[0]
        val x = q[1]
        val y = q[2]
        val z = q[3]
        val xx = x * x
        val yy = y * y
        val zz = z * z
        val xy = x * y
        val xz = x * z
        val yz = y * z
        val wx = w * x
        val wy = w * y
        val wz = w * z
        // Each literal row is one matrix column, and the last column holds the translation and 1.
        return floatArrayOf(
            1f - 2f * (yy + zz), 2f * (xy + wz), 2f * (xz - wy), 0f,
            2f * (xy - wz), 1f - 2f * (xx + zz), 2f * (yz + wx), 0f,
            2f * (xz + wy), 2f * (yz - wx), 1f - 2f * (xx + yy), 0f,
            tx, ty, tz, 1f
        )
    }

    fun slerp(
        qw0: Float,
        qx0: Float,
        qy0: Float,
        qz0: Float,
        qw1: Float,
        qx1: Float,
        qy1: Float,
        qz1: Float,
        t: Float
    ): FloatArray {
        val q0 = normalizeQuaternion(qw0, qx0, qy0, qz0)
        // If the dot product is negative, q1 is negated so that the blend follows the shorter arc,
        // because q and -q are the same rotation.
        val (bw, bx, by, bz) = run {
            var w = qw1
            var x = qx1
            var y = qy1
            var z = qz1
            var d = q0[0] * w + q0[1] * x + q0[2] * y + q0[3] * z
            if (d < 0f) {
                w = -w
                x = -x
                y = -y
                z = -z
                d = -d
            }
            floatArrayOf(w, x, y, z)
        }
        val dot = q0[0] * bw + q0[1] * bx + q0[2] * by + q0[3] * bz
        // When the two quaternions are nearly parallel, sin(theta0) is close to zero, so a
        // normalized linear blend is used instead.
        if (dot > 0.9995f) {
            return normalizeQuaternion(
                q0[0] + (bw - q0[0]) * t,
                q0[1] + (bx - q0[1]) * t,
                q0[2] + (by - q0[2]) * t,
                q0[3] + (bz - q0[3]) * t
            )
        }
        // Example: a dot of 0 gives theta0 = π/2, and at t = 0.5 both scales are sin(π/4)/1 ≈
        // 0.707.
        val theta0 = acos(dot.coerceIn(-1f, 1f))
        val sinTheta0 = sin(theta0).coerceAtLeast(1e-6f)
        val sinTheta = sin(theta0 * t)
        // 1.0 - t is a Double, so this sine is evaluated in double precision before the
        // conversion.
        val scale0 = sin(theta0 * (1.0 - t)).toFloat() / sinTheta0
        val scale1 = sinTheta / sinTheta0
        return normalizeQuaternion(
            q0[0] * scale0 + bw * scale1,
            q0[1] * scale0 + bx * scale1,
            q0[2] * scale0 + by * scale1,
            q0[3] * scale0 + bz * scale1
        )
    }

    fun interpolateMatrices(pose0: FloatArray, pose1: FloatArray, t: Float): FloatArray {
        require(pose0.size == 16 && pose1.size == 16)
        // Clamping t means that values outside 0 to 1 return an endpoint pose and never
        // extrapolate.
        val alpha = t.coerceIn(0f, 1f)
        val q0 = quaternionFromMatrix(pose0)
        val q1 = quaternionFromMatrix(pose1)
        val q = slerp(q0[0], q0[1], q0[2], q0[3], q1[0], q1[1], q1[2], q1[3], alpha)
        val tx = pose0[12] + (pose1[12] - pose0[12]) * alpha
        val ty = pose0[13] + (pose1[13] - pose0[13]) * alpha
        val tz = pose0[14] + (pose1[14] - pose0[14]) * alpha
        return matrixFromPose(tx, ty, tz, q[0], q[1], q[2], q[3])
    }

    fun translationDeltaMeters(a: FloatArray, b: FloatArray): Float {
        // Reads index 14, hence at least 15 elements. Example: translations (0,0,0) and (3,4,0)
        // give 5.
        require(a.size >= 15 && b.size >= 15)
        val dx = a[12] - b[12]
        val dy = a[13] - b[13]
        val dz = a[14] - b[14]
        return sqrt(dx * dx + dy * dy + dz * dz)
    }

    fun rotationDeltaDegrees(a: FloatArray, b: FloatArray): Float {
        val qa = quaternionFromMatrix(a)
        val qb = quaternionFromMatrix(b)
        // The abs and the clamp keep acos in its domain, and the same rotation with either sign
        // reads as 0°.
        val dot = abs(qa[0] * qb[0] + qa[1] * qb[1] + qa[2] * qb[2] + qa[3] * qb[3]).coerceIn(0f, 1f)
        return Math.toDegrees((2.0 * acos(dot.toDouble()))).toFloat()
    }

    private fun normalizeQuaternion(w: Float, x: Float, y: Float, z: Float): FloatArray {
        // The clamp avoids dividing by zero, so a zero input returns a zero quaternion instead of
        // NaN.
        val len = sqrt(w * w + x * x + y * y + z * z).coerceAtLeast(1e-8f)
        return floatArrayOf(w / len, x / len, y / len, z / len)
    }
}
