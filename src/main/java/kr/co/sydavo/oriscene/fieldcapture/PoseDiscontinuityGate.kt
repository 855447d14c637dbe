/*
 * Classifies each incoming pose sample (translation plus an optional quaternion) as stable, jump,
 * recovering or unknown by comparing it with the sample before it. A jump is a translation step
 * above the metre threshold or a finite rotation step above the degree threshold. A jump taken
 * from the stable state advances the world-frame epoch and the jump counters. After a jump the
 * gate reports recovering until enough consecutive calm frames build up, and allowsFusion is true
 * only while stable. Frames must be fed in order through evaluate or evaluateReferenceMatrix, and
 * reset clears the pose history and all counters.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.sqrt

/** 월드 원점 점프를 "안정 -> 점프 -> 회복 대기 -> 안정" 단계로 관리한다. */
class PoseDiscontinuityGate(
    private val maxTranslationJumpMeters: Float = System.getProperty("oriscene.world_frame.translation_jump_meters")?.toFloatOrNull() ?: 0.35f,
    private val maxRotationJumpDegrees: Float = System.getProperty("oriscene.world_frame.rotation_jump_degrees")?.toFloatOrNull() ?: 12f,
    private val stableFramesToResume: Int = System.getProperty("oriscene.world_frame.recovery_stable_frames")?.toIntOrNull() ?: 8
) {
    /**
     * NaN means no previous sample yet, and the first finite translation seeds these fields.
     */
    private var lastTx = Float.NaN
    private var lastTy = Float.NaN
    private var lastTz = Float.NaN
    /**
     * Stays NaN until a finite quaternion is stored, and rotationDeltaDegrees then returns 0.
     */
    private var lastQw = Float.NaN
    private var lastQx = Float.NaN
    private var lastQy = Float.NaN
    private var lastQz = Float.NaN
    private var stableStreak = 0
    private var state = WorldFrameContinuity.WORLD_FRAME_UNKNOWN
    /**
     * Grows once per jump entered from stable, so debugCounters reports it plus one as the number
     * of epochs, counting the initial frame as epoch zero.
     */
    private var worldFrameEpoch = 0
    private var worldFrameJumpCount = 0
    private var rotationJumpCount = 0
    private var successfulRelocalizationCount = 0

    fun reset() { lastTx = Float.NaN; lastTy = Float.NaN; lastTz = Float.NaN; lastQw = Float.NaN; lastQx = Float.NaN; lastQy = Float.NaN; lastQz = Float.NaN; stableStreak = 0; state = WorldFrameContinuity.WORLD_FRAME_UNKNOWN; worldFrameEpoch = 0; worldFrameJumpCount = 0; rotationJumpCount = 0; successfulRelocalizationCount = 0 }

    fun evaluate(tx: Float, ty: Float, tz: Float): WorldFrameContinuity = evaluate(tx, ty, tz, Float.NaN, Float.NaN, Float.NaN, Float.NaN)

    fun evaluate(tx: Float, ty: Float, tz: Float, qw: Float, qx: Float, qy: Float, qz: Float): WorldFrameContinuity {
        // The stored pose is left untouched, so the next finite sample is compared with the last
        // good one. From unknown, a calm frame goes straight to stable through the final else
        // branch.
        if (!tx.isFinite() || !ty.isFinite() || !tz.isFinite()) {
            state = WorldFrameContinuity.WORLD_FRAME_UNKNOWN
            return state
        }
        // The first sample is stable at once, with a streak of 1.
        if (!lastTx.isFinite()) {
            lastTx = tx; lastTy = ty; lastTz = tz
            storeRotation(qw, qx, qy, qz)
            stableStreak = 1
            state = WorldFrameContinuity.WORLD_FRAME_STABLE
            return state
        }
        val dx = abs(tx - lastTx)
        val dy = abs(ty - lastTy)
        val dz = abs(tz - lastTz)
        val translationDelta = sqrt(dx * dx + dy * dy + dz * dz)
        val rotationDelta = rotationDeltaDegrees(qw, qx, qy, qz)
        // The pose is overwritten even on a jump, so each frame is measured against its immediate
        // predecessor and not against the pose before the jump.
        lastTx = tx; lastTy = ty; lastTz = tz
        storeRotation(qw, qx, qy, qz)

        // A NaN rotation delta, from a missing quaternion, leaves translation alone to decide.
        val jumped = translationDelta > maxTranslationJumpMeters || (rotationDelta.isFinite() && rotationDelta > maxRotationJumpDegrees)
        if (jumped) {
            // Jumps that repeat during recovery reset the streak but add no epoch or count.
            if (state == WorldFrameContinuity.WORLD_FRAME_STABLE) {
                worldFrameJumpCount += 1
                if (rotationDelta.isFinite() && rotationDelta > maxRotationJumpDegrees) rotationJumpCount += 1
                worldFrameEpoch += 1
            }
            stableStreak = 0
            state = WorldFrameContinuity.WORLD_FRAME_JUMP
        } else if (state == WorldFrameContinuity.WORLD_FRAME_JUMP || state == WorldFrameContinuity.WORLD_FRAME_RECOVERING) {
            stableStreak += 1
            // With the default of 8, the streak is 0 at the jump, calm frames 1 to 7 give
            // recovering, and the 8th gives stable.
            state = if (stableStreak >= stableFramesToResume) WorldFrameContinuity.WORLD_FRAME_STABLE else WorldFrameContinuity.WORLD_FRAME_RECOVERING
        } else {
            stableStreak += 1
            state = WorldFrameContinuity.WORLD_FRAME_STABLE
        }
        return state
    }

    fun evaluateReferenceMatrix(localToWorld: FloatArray): WorldFrameContinuity {
        // Expects a 4x4 column-major matrix with the translation in elements 12 to 14, the layout
        // PoseSe3 builds.
        require(localToWorld.size == 16)
        val q = PoseSe3.quaternionFromMatrix(localToWorld)
        return evaluate(localToWorld[12], localToWorld[13], localToWorld[14], q[0], q[1], q[2], q[3])
    }

    fun noteSuccessfulRelocalization() { successfulRelocalizationCount += 1 }
    fun allowsFusion(): Boolean = state == WorldFrameContinuity.WORLD_FRAME_STABLE
    fun current(): WorldFrameContinuity = state
    fun worldFrameEpoch(): Int = worldFrameEpoch
    fun successfulRelocalizationCount(): Int = successfulRelocalizationCount

    fun debugCounters(): Map<String, Int> = mapOf(
        "worldFrameJumpCount" to worldFrameJumpCount,
        "rotationJumpCount" to rotationJumpCount,
        "successfulRelocalizationCount" to successfulRelocalizationCount,
        "worldFrameEpochCount" to worldFrameEpoch + 1
    )

    /**
     * A non-finite quaternion keeps the previous rotation, so a translation-only call does not
     * erase the rotation history.
     */
    private fun storeRotation(qw: Float, qx: Float, qy: Float, qz: Float) {
        if (qw.isFinite() && qx.isFinite() && qy.isFinite() && qz.isFinite()) {
            lastQw = qw; lastQx = qx; lastQy = qy; lastQz = qz
        }
    }

    /**
     * The angle is 2·acos(|dot|), and the abs makes q and -q count as the same rotation. The
     * inputs are not normalized here. Example: a dot of 0.9962 gives about 10°, below the default
     * of 12°.
     */
    private fun rotationDeltaDegrees(qw: Float, qx: Float, qy: Float, qz: Float): Float {
        if (!qw.isFinite() || !qx.isFinite() || !qy.isFinite() || !qz.isFinite()) return Float.NaN
        if (!lastQw.isFinite()) return 0f
        val dot = abs(lastQw * qw + lastQx * qx + lastQy * qy + lastQz * qz).coerceIn(0f, 1f)
        val radians = 2f * acos(dot)
        return Math.toDegrees(radians.toDouble()).toFloat()
    }
}
