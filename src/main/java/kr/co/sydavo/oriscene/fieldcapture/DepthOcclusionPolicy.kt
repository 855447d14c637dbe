/*
 * Decides whether rendered geometry is hidden behind real surfaces by comparing a mesh point's eye
 * depth with the sensor's measured depth. Line filtering takes each segment's midpoint and
 * projects it through the view matrix into camera space. It then samples the millimeter depth
 * image through the camera intrinsics and a coordinate mapping, and keeps or drops the whole
 * segment with a distance-scaled tolerance. Missing or invalid sensor depth keeps geometry
 * visible, while invalid mesh depth removes it. Every function is stateless, and
 * filterLineVerticesForView binds one view matrix into both callbacks of filterLineVertices.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.max

object DepthOcclusionPolicy {
  const val DEFAULT_RELATIVE_TOLERANCE = 0.03f
  const val DEFAULT_MIN_TOLERANCE_METERS = 0.015f
  const val DEFAULT_BIAS_METERS = 0.015f
  const val MIN_VALID_DEPTH_METERS = 0.05f
  const val INVALID_DEPTH_MM = 0
  const val NEAR_RANGE_MAX_METERS = 1.2f
  const val NEAR_MIN_TOLERANCE_METERS = 0.015f

  /**
   * Tolerance grows with distance. With the defaults, 2 m gives max(0.015, 2 * 0.03) = 0.06 m and
   * 0.4 m gives max(0.015, 0.012) = 0.015 m. A non-finite or non-positive depth gets the caller's
   * floor alone.
   */
  fun adaptiveToleranceMeters(
    zRealMeters: Float,
    minTolMeters: Float = DEFAULT_MIN_TOLERANCE_METERS,
    relativeTol: Float = DEFAULT_RELATIVE_TOLERANCE,
  ): Float {
    if (!zRealMeters.isFinite() || zRealMeters <= 0f) return minTolMeters
    val base = if (zRealMeters <= NEAR_RANGE_MAX_METERS) {
      // Within near range the floor is capped at NEAR_MIN_TOLERANCE_METERS, so a larger caller
      // floor is lowered up close.
      NEAR_MIN_TOLERANCE_METERS.coerceAtMost(minTolMeters)
    } else {
      minTolMeters
    }
    return max(base, zRealMeters * relativeTol)
  }

  fun rgbThroughAllowed(depthValid: Boolean): Boolean = depthValid

  /**
   * Returns true only when the mesh lies farther than the real surface plus tolerance. For
   * example, mesh 2.1 m against real 2.0 m gives 2.1 > 2.06, so the fragment is discarded. Null,
   * non-finite or sub-5 cm real depth leaves no occluder, so the fragment is kept.
   */
  fun shouldDiscardFragment(
    zMeshMeters: Float,
    zRealMeters: Float?,
    minTolMeters: Float = DEFAULT_MIN_TOLERANCE_METERS,
    relativeTol: Float = DEFAULT_RELATIVE_TOLERANCE,
  ): Boolean {
    if (!zMeshMeters.isFinite() || zMeshMeters <= 0f) return true
    val real = zRealMeters ?: return false
    if (!real.isFinite() || real < MIN_VALID_DEPTH_METERS) return false
    val tol = adaptiveToleranceMeters(real, minTolMeters, relativeTol)
    return zMeshMeters > real + tol
  }

  fun shouldDrawMeshSample(
    meshDepthMeters: Float,
    currentDepthMeters: Float?,
    biasMeters: Float = DEFAULT_BIAS_METERS,
  ): Boolean {
    if (!meshDepthMeters.isFinite() || meshDepthMeters <= 0f) return false
    if (currentDepthMeters == null) return true
    if (!currentDepthMeters.isFinite() || currentDepthMeters <= 0f) return true
    // With relativeTol 0 the tolerance is just the bias, still capped at the near floor within 1.2
    // m. Real depths below 5 cm also return true through shouldDiscardFragment.
    return !shouldDiscardFragment(meshDepthMeters, currentDepthMeters, minTolMeters = biasMeters, relativeTol = 0f)
  }

  /**
   * A zero or negative value means no measurement, so it returns null. For example, 1500 becomes
   * 1.5 m.
   */
  fun depthMetersFromMillimeters(depthMm: Int): Float? {
    if (depthMm <= 0) return null
    return depthMm / 1000f
  }

  /**
   * Segments are vertex pairs of vertexComponents floats each, with x, y and z first, and a count
   * below 3 is raised to 3. Each segment is judged only at its midpoint and kept or dropped whole.
   * Trailing floats that don't fill a complete segment are dropped.
   */
  fun filterLineVertices(
    lineVertices: FloatArray,
    vertexComponents: Int,
    meshEyeDepthMeters: (Float, Float, Float) -> Float,
    currentDepthMetersAt: (Float, Float, Float) -> Float?,
    biasMeters: Float = DEFAULT_BIAS_METERS,
  ): FloatArray {
    val components = vertexComponents.coerceAtLeast(3)
    val segmentFloats = components * 2
    // An input shorter than one segment yields an empty array.
    if (lineVertices.size < segmentFloats) return FloatArray(0)

    val segmentCount = lineVertices.size / segmentFloats
    val kept = ArrayList<Float>(lineVertices.size)
    for (segment in 0 until segmentCount) {
      val base = segment * segmentFloats
      val ax = lineVertices[base]
      val ay = lineVertices[base + 1]
      val az = lineVertices[base + 2]
      val bx = lineVertices[base + components]
      val by = lineVertices[base + components + 1]
      val bz = lineVertices[base + components + 2]

      val midX = (ax + bx) * 0.5f
      val midY = (ay + by) * 0.5f
      val midZ = (az + bz) * 0.5f

      val meshDepth = meshEyeDepthMeters(midX, midY, midZ)
      val currentDepth = currentDepthMetersAt(midX, midY, midZ)
      if (!shouldDrawMeshSample(meshDepth, currentDepth, biasMeters)) continue

      for (component in 0 until segmentFloats) {
        kept.add(lineVertices[base + component])
      }
    }
    return kept.toFloatArray()
  }

  /**
   * Only the third row of the column-major matrix is needed for camera-space z. It is negated
   * because the camera looks down -z, which gives positive depth in front. A short matrix yields
   * NaN, which shouldDrawMeshSample rejects.
   */
  fun eyeDepthMeters(viewMatrix: FloatArray, worldX: Float, worldY: Float, worldZ: Float): Float {
    if (viewMatrix.size < 16) return Float.NaN
    val camZ = viewMatrix[2] * worldX +
      viewMatrix[6] * worldY +
      viewMatrix[10] * worldZ +
      viewMatrix[14]
    return -camZ
  }

  /**
   * Projects the world point into image pixels with pinhole intrinsics, flipping V because camera
   * y points up and image rows go down. It then scales to depth-image resolution and reads that
   * pixel. Returns null for undersized inputs, points within 5 cm or behind the camera, a
   * non-finite projection, or an unresolvable mapping.
   */
  fun sampleCurrentDepthMeters(
    viewMatrix: FloatArray,
    worldX: Float,
    worldY: Float,
    worldZ: Float,
    depthMm: IntArray,
    depthWidth: Int,
    depthHeight: Int,
    intrinsics: DepthCameraIntrinsics,
    cpuImageMapping: DepthCpuImageMapping? = null,
  ): Float? {
    if (depthWidth <= 0 || depthHeight <= 0 || depthMm.size < depthWidth * depthHeight) return null
    if (viewMatrix.size < 16) return null

    val camX = viewMatrix[0] * worldX +
      viewMatrix[4] * worldY +
      viewMatrix[8] * worldZ +
      viewMatrix[12]
    val camY = viewMatrix[1] * worldX +
      viewMatrix[5] * worldY +
      viewMatrix[9] * worldZ +
      viewMatrix[13]
    val camZ = viewMatrix[2] * worldX +
      viewMatrix[6] * worldY +
      viewMatrix[10] * worldZ +
      viewMatrix[14]

    val eyeDepth = -camZ
    if (!eyeDepth.isFinite() || eyeDepth <= MIN_VALID_DEPTH_METERS) return null

    val imageU = intrinsics.principalPointX + intrinsics.focalLengthX * (camX / eyeDepth)
    val imageV = intrinsics.principalPointY - intrinsics.focalLengthY * (camY / eyeDepth)
    if (!imageU.isFinite() || !imageV.isFinite()) return null

    val mapping = DepthCoordinateMapper.resolveMapping(
      depthWidth,
      depthHeight,
      intrinsics,
      cpuImageMapping,
    ) ?: return null

    // Clamping below 1 keeps the index inside the image, and points outside the image snap to a
    // border pixel.
    val depthU = (imageU / intrinsics.imageWidth).coerceIn(0f, 0.999f)
    val depthV = (imageV / intrinsics.imageHeight).coerceIn(0f, 0.999f)

    var depthX = (depthU * depthWidth).toInt().coerceIn(0, depthWidth - 1)
    var depthY = (depthV * depthHeight).toInt().coerceIn(0, depthHeight - 1)

    // Depth and image resolutions differ: search nearby depth pixels for the one mapping closest to the image point.
    if (depthWidth != intrinsics.imageWidth || depthHeight != intrinsics.imageHeight) {
      var bestX = depthX
      var bestY = depthY
      var bestDistance = Float.POSITIVE_INFINITY
      // The window is 5x5 around the scaled estimate, clipped to the image. On ties the first
      // pixel in row-major order wins.
      for (y in (depthY - 2).coerceAtLeast(0)..(depthY + 2).coerceAtMost(depthHeight - 1)) {
        for (x in (depthX - 2).coerceAtLeast(0)..(depthX + 2).coerceAtMost(depthWidth - 1)) {
          val pixel = mapping.imagePixelAtDepthPixel(x + 0.5f, y + 0.5f)
          val du = pixel[0] - imageU
          val dv = pixel[1] - imageV
          val distance = du * du + dv * dv
          if (distance < bestDistance) {
            bestDistance = distance
            bestX = x
            bestY = y
          }
        }
      }
      depthX = bestX
      depthY = bestY
    }

    // Row-major index. A zero sample becomes null, which keeps the segment.
    return depthMetersFromMillimeters(depthMm[depthY * depthWidth + depthX])
  }

  /**
   * Without depth data, intrinsics or a positive size, the input array itself is returned
   * unfiltered.
   */
  fun filterLineVerticesForView(
    lineVertices: FloatArray,
    vertexComponents: Int,
    viewMatrix: FloatArray,
    depthMm: IntArray?,
    depthWidth: Int,
    depthHeight: Int,
    intrinsics: DepthCameraIntrinsics?,
    biasMeters: Float = DEFAULT_BIAS_METERS,
    cpuImageMapping: DepthCpuImageMapping? = null,
  ): FloatArray {
    if (depthMm == null || intrinsics == null || depthWidth <= 0 || depthHeight <= 0) {
      return lineVertices
    }
    return filterLineVertices(
      lineVertices = lineVertices,
      vertexComponents = vertexComponents,
      meshEyeDepthMeters = { x, y, z -> eyeDepthMeters(viewMatrix, x, y, z) },
      currentDepthMetersAt = { x, y, z ->
        sampleCurrentDepthMeters(
          viewMatrix = viewMatrix,
          worldX = x,
          worldY = y,
          worldZ = z,
          depthMm = depthMm,
          depthWidth = depthWidth,
          depthHeight = depthHeight,
          intrinsics = intrinsics,
          cpuImageMapping = cpuImageMapping,
        )
      },
      biasMeters = biasMeters,
    )
  }
}
