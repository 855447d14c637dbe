/*
 * Provides stateless geometry helpers that decide whether an observed point, with an optional
 * normal, belongs to a stored candidate point. It also supplies the vector math behind that:
 * squared distance, normalization, triangle normals and voxel indexing. matches checks position
 * first and compares normals only when both sides have one.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal object SurfaceAssociation {
  data class Candidate(
    val keyX: Int,
    val keyY: Int,
    val keyZ: Int,
    val x: Float,
    val y: Float,
    val z: Float,
    val normalX: Float,
    val normalY: Float,
    val normalZ: Float,
    val hasNormal: Boolean,
  )

  fun matches(
    policy: SurfaceAssociationPolicy,
    observedX: Float,
    observedY: Float,
    observedZ: Float,
    observedNx: Float,
    observedNy: Float,
    observedNz: Float,
    observedHasNormal: Boolean,
    candidate: Candidate,
  ): Boolean {
    val dx = observedX - candidate.x
    val dy = observedY - candidate.y
    val dz = observedZ - candidate.z
    val distSq = (dx * dx) + (dy * dy) + (dz * dz)
    val maxR = policy.maxPositionResidualMeters
    /**
     * Squared values are compared to avoid a square root. A distance exactly at the limit still
     * passes.
     */
    if (distSq > (maxR * maxR)) return false

    if (observedHasNormal && candidate.hasNormal) {
      val dot =
        (candidate.normalX * observedNx) +
          (candidate.normalY * observedNy) +
          (candidate.normalZ * observedNz)
      // For unit normals the dot product is the cosine of the angle between them, so minNormalDot
      // acts as an angle limit.
      return dot >= policy.minNormalDot
    }
    return true
  }

  fun distanceSquared(
    ax: Float,
    ay: Float,
    az: Float,
    bx: Float,
    by: Float,
    bz: Float,
  ): Float {
    val dx = ax - bx
    val dy = ay - by
    val dz = az - bz
    return (dx * dx) + (dy * dy) + (dz * dz)
  }

  fun normalizeOrZero(x: Float, y: Float, z: Float): FloatArray {
    val len = kotlin.math.sqrt((x * x) + (y * y) + (z * z))
    if (len < 1e-8f) return floatArrayOf(0f, 0f, 0f)
    return floatArrayOf(x / len, y / len, z / len)
  }

  /**
   * Computes the cross product of AB and AC: a=(0,0,0), b=(1,0,0), c=(0,1,0) gives (0,0,1). A
   * degenerate triangle gives the zero vector.
   */
  fun triangleNormal(
    ax: Float,
    ay: Float,
    az: Float,
    bx: Float,
    by: Float,
    bz: Float,
    cx: Float,
    cy: Float,
    cz: Float,
  ): FloatArray {
    val abx = bx - ax
    val aby = by - ay
    val abz = bz - az
    val acx = cx - ax
    val acy = cy - ay
    val acz = cz - az
    val nx = (aby * acz) - (abz * acy)
    val ny = (abz * acx) - (abx * acz)
    val nz = (abx * acy) - (aby * acx)
    return normalizeOrZero(nx, ny, nz)
  }

  fun voxelFloor(value: Float, voxelSizeMeters: Float): Int {
    // floor, not truncation, keeps negative values in the correct cell: -0.05 with a size of 0.1
    // gives -1. The size is clamped to a small positive minimum so the division never uses zero.
    return kotlin.math.floor((value / voxelSizeMeters.coerceAtLeast(0.0001f)).toDouble()).toInt()
  }
}
