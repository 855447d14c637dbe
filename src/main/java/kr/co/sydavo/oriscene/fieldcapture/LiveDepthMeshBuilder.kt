/*
 * Turns a grid of depth samples into a world-space triangle mesh for one frame, with per-vertex
 * confidence and counters saying why vertices and triangles were dropped. `build` first gates and
 * unprojects every grid sample into `positions`, leaving rejected samples as NaN. It then splits
 * each grid cell into two triangles and runs `evaluateTriangle` on each. Triangles that pass, and
 * that also clear the adjacent-normal check and the per-frame budget, are appended to a 16-bit
 * index list. Edges of rejected triangles are collected as line segments.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * depth map을 3D mesh로 변환하는 순수 Kotlin builder.
 */
internal class LiveDepthMeshBuilder(
  private val rows: Int,
  private val columns: Int,
  private val configuration: DepthMeshConfiguration = DepthMeshConfiguration(),
) {
  /**
   * The grid needs at least one cell, and the vertex count is capped so every vertex index fits in
   * the 16 bits of the `Short` index list.
   */
  init {
    require(rows >= 2 && columns >= 2)
    require(rows * columns <= MAXIMUM_INDEXED_VERTEX_COUNT)
  }

  /**
   * The samples in `depthMillimeters` are read row-major as one value per grid vertex, not per
   * depth-image pixel. `depthWidth` and `depthHeight` only place each vertex at the centre of its
   * cell in depth-image coordinates.
   */
  fun build(
    depthMillimeters: IntArray,
    depthWidth: Int,
    depthHeight: Int,
    intrinsics: DepthCameraIntrinsics,
    cameraPoseMatrix: FloatArray,
    confidence: IntArray? = null,
    cpuImageMapping: DepthCpuImageMapping? = null,
  ): LiveDepthMeshFrame {
    require(depthMillimeters.size == rows * columns)
    require(confidence == null || confidence.size == depthMillimeters.size)
    require(depthWidth > 0 && depthHeight > 0)
    require(intrinsics.imageWidth > 0 && intrinsics.imageHeight > 0)
    require(cameraPoseMatrix.size == 16)

    // A null mapping makes every vertex that passes the gate count as invalid depth, so the frame
    // ends up with no positions and no triangles.
    val mapping = DepthCoordinateMapper.resolveMapping(
      depthWidth = depthWidth,
      depthHeight = depthHeight,
      intrinsics = intrinsics,
      provided = cpuImageMapping,
    )
    // The focal estimate feeds only the adaptive edge threshold; the NaN fallbacks below make
    // `allowedWorldEdgeMeters` use the fixed maximum edge.
    val depthFocals = mapping?.let {
      DepthCoordinateMapper.depthPixelFocalEstimate(
        mapping = it,
        intrinsics = intrinsics,
        depthWidth = depthWidth,
        depthHeight = depthHeight,
      )
    }
    val focalDepthX = depthFocals?.get(0) ?: Float.NaN
    val focalDepthY = depthFocals?.get(1) ?: Float.NaN
    // Depth pixels covered by one grid step. For example, 256 pixels over 64 columns gives 4.0.
    val pixelSpacingX = depthWidth / columns.toFloat()
    val pixelSpacingY = depthHeight / rows.toFloat()
    // NaN marks a vertex with no position; `validPosition` tests for this and rejects every
    // triangle that touches such a vertex.
    val positions = FloatArray(rows * columns * POSITION_COMPONENTS) { Float.NaN }
    val confidenceValues = FloatArray(rows * columns) { 1.0f }
    val provisionalVertices = BooleanArray(rows * columns)
    var sampledVertices = 0
    var validSampledVertices = 0
    var rejectedInvalidDepth = 0
    var rejectedConfidence = 0
    for (row in 0 until rows) {
      // Cell-centre sample row. With depthHeight 192 and 48 rows, row 0 maps to (0.5)·192/48 =
      // 2.0.
      val depthY = (row + 0.5f) * depthHeight / rows
      for (column in 0 until columns) {
        val index = row * columns + column
        sampledVertices += 1
        // Millimetres become metres here; both the gate and the unprojection work in metres.
        val depth = depthMillimeters[index] / 1000.0f
        val gateAccept = classifyVertex(
          depthMeters = depth,
          confidence = confidence?.get(index),
        )
        when (gateAccept) {
          VertexAccept.ACCEPT,
          VertexAccept.ACCEPT_PROVISIONAL,
            -> {
            if (mapping == null) {
              rejectedInvalidDepth += 1
            } else {
              validSampledVertices += 1
              val depthX = depthWidth * (column + 0.5f) / columns
              DepthCoordinateMapper.worldPointFromDepthPixel(
                depthX = depthX,
                depthY = depthY,
                depthMeters = depth,
                mapping = mapping,
                intrinsics = intrinsics,
                cameraPoseMatrix = cameraPoseMatrix,
                out = positions,
                outOffset = index * POSITION_COMPONENTS,
              )
              val provisional = gateAccept == VertexAccept.ACCEPT_PROVISIONAL
              provisionalVertices[index] = provisional
              // A per-vertex confidence is clamped to 0..255 and scaled to 0..1, so 128 gives
              // about 0.502. Without a confidence array the fixed fallback applies instead.
              confidenceValues[index] = confidence
                ?.get(index)
                ?.coerceIn(0, 255)
                ?.div(255.0f)
                ?: if (provisional) 0.25f else 1.0f
            }
          }

          VertexAccept.REJECT_INVALID_DEPTH -> rejectedInvalidDepth += 1
          VertexAccept.REJECT_CONFIDENCE -> rejectedConfidence += 1
        }
      }
    }

    // Capacity for the worst case, in which both triangles of every cell are kept at three indices
    // each.
    val triangleIndices = ArrayList<Short>((rows - 1) * (columns - 1) * 6)
    val rejectedEdges = ArrayList<Float>()
    var triangleCount = 0
    var rejectedTriangles = 0
    var rejectedDiscontinuity = 0
    var rejectedEdgeLength = 0
    var rejectedArea = 0
    var rejectedFacing = 0
    var rejectedAdjacentNormal = 0
    // These stay NaN when no triangle produced a finite threshold, for example when filtering is
    // disabled or the adaptive edge is skipped.
    var adaptiveEdgeMinimum = Float.NaN
    var adaptiveEdgeMaximum = Float.NaN
    for (row in 0 until rows - 1) {
      for (column in 0 until columns - 1) {
        val topLeft = row * columns + column
        val topRight = topLeft + 1
        val bottomLeft = topLeft + columns
        val bottomRight = bottomLeft + 1
        // Both triangles of a cell use the same vertex order, so their cross-product normals point
        // to the same side of the grid.
        val firstTriangle = intArrayOf(topLeft, bottomLeft, topRight)
        val secondTriangle = intArrayOf(topRight, bottomLeft, bottomRight)
        val evaluations = listOf(firstTriangle, secondTriangle).map { triangle ->
          evaluateTriangle(
            triangle = triangle,
            depthMillimeters = depthMillimeters,
            positions = positions,
            cameraPoseMatrix = cameraPoseMatrix,
            focalDepthX = focalDepthX,
            focalDepthY = focalDepthY,
            pixelSpacingX = pixelSpacingX,
            pixelSpacingY = pixelSpacingY,
          )
        }
        // Only finite thresholds count toward the range, and the first finite value seeds both the
        // minimum and the maximum.
        evaluations.forEach { evaluation ->
          val threshold = evaluation.adaptiveEdgeThresholdMeters
          if (threshold.isFinite()) {
            adaptiveEdgeMinimum = when {
              adaptiveEdgeMinimum.isFinite() -> min(adaptiveEdgeMinimum, threshold)
              else -> threshold
            }
            adaptiveEdgeMaximum = when {
              adaptiveEdgeMaximum.isFinite() -> max(adaptiveEdgeMaximum, threshold)
              else -> threshold
            }
          }
        }
        // Both triangles of a cell are dropped together when each passed on its own but their unit
        // normals differ too much, such as a fold across the cell diagonal.
        val adjacentRejected = configuration.enabled &&
          evaluations[0].candidate != null &&
          evaluations[1].candidate != null &&
          normalDot(evaluations[0].candidate!!, evaluations[1].candidate!!) <
          configuration.minimumAdjacentNormalDot

        listOf(firstTriangle, secondTriangle).forEachIndexed { triangleIndex, triangle ->
          val evaluation = evaluations[triangleIndex]
          // The budget is checked per triangle in grid order, so once the cap is reached every
          // later triangle is rejected, even a good one.
          val budgetAccepted = !configuration.enabled ||
            triangleCount < configuration.maximumTrianglesPerFrame
          val accepted = evaluation.candidate != null && !adjacentRejected && budgetAccepted
          if (accepted) {
            triangle.forEach { vertexIndex -> triangleIndices += vertexIndex.toShort() }
            triangleCount += 1
          } else {
            // Precedence: the triangle's own failure, then the cell's normal mismatch, then the
            // budget.
            val rejectReason = when {
              evaluation.candidate == null -> evaluation.rejectReason
              adjacentRejected -> TriangleRejectReason.ADJACENT_NORMAL
              !budgetAccepted -> TriangleRejectReason.BUDGET
              else -> evaluation.rejectReason
            }
            when (rejectReason) {
              TriangleRejectReason.DISCONTINUITY -> rejectedDiscontinuity += 1
              TriangleRejectReason.EDGE_LENGTH -> rejectedEdgeLength += 1
              TriangleRejectReason.AREA -> rejectedArea += 1
              TriangleRejectReason.FACING -> rejectedFacing += 1
              TriangleRejectReason.ADJACENT_NORMAL -> rejectedAdjacentNormal += 1
              // These reasons add to `rejectedTriangles` only and have no counter of their own.
              TriangleRejectReason.INVALID_VERTEX,
              TriangleRejectReason.BUDGET,
              null,
                -> Unit
            }
            // Triangles cut only by the budget add no rejected edges; `appendRejectedEdges` still
            // skips any edge with a NaN endpoint.
            if (evaluation.candidate == null || adjacentRejected) {
              appendRejectedEdges(triangle, positions, rejectedEdges)
            }
            rejectedTriangles += 1
          }
        }
      }
    }

    return LiveDepthMeshFrame(
      positions = positions,
      triangleIndices = triangleIndices.toShortArray(),
      rejectedLinePositions = rejectedEdges.toFloatArray(),
      acceptedTriangleCount = triangleCount,
      rejectedTriangleCount = rejectedTriangles,
      rejection = MeshRejectionCounters(
        sampledVertices = sampledVertices,
        validSampledVertices = validSampledVertices,
        rejectedInvalidDepth = rejectedInvalidDepth,
        rejectedConfidence = rejectedConfidence,
        rejectedDiscontinuity = rejectedDiscontinuity,
        rejectedEdgeLength = rejectedEdgeLength,
        rejectedArea = rejectedArea,
        rejectedFacing = rejectedFacing,
        rejectedAdjacentNormal = rejectedAdjacentNormal,
        acceptedTriangles = triangleCount,
        rejectedTriangles = rejectedTriangles,
        adaptiveEdgeThresholdMin = adaptiveEdgeMinimum,
        adaptiveEdgeThresholdMax = adaptiveEdgeMaximum,
      ),
      vertexConfidence = confidenceValues,
      vertexProvisional = provisionalVertices,
    )
  }

  /**
   * The far limit and physical validity always apply. The minimum depth, the confidence gate and
   * the provisional result apply only when filtering is enabled.
   */
  private fun classifyVertex(
    depthMeters: Float,
    confidence: Int?,
  ): VertexAccept {
    if (!configuration.rangePolicy.isDepthMetersPhysicallyValid(depthMeters) ||
      depthMeters > configuration.maximumDepthMeters ||
      (configuration.enabled && depthMeters < configuration.minimumDepthMeters)
    ) {
      return VertexAccept.REJECT_INVALID_DEPTH
    }
    if (!configuration.enabled) return VertexAccept.ACCEPT
    // With no per-vertex confidence, the configured fallback decides between depth-only acceptance
    // and rejection, so this path never returns a provisional result.
    if (confidence == null) {
      return if (configuration.confidenceUnavailableFallback == ConfidenceUnavailableFallback.ALLOW_DEPTH_ONLY) {
        VertexAccept.ACCEPT
      } else {
        VertexAccept.REJECT_CONFIDENCE
      }
    }
    // Depth goes back to whole millimetres for the gate, and its result maps one-to-one onto the
    // local enum.
    return when (
      DepthSampleGate.classify(
        millimeters = (depthMeters * 1000.0f).toInt(),
        confidence = confidence,
        confidenceAvailable = true,
        farMinimumConfidence = configuration.minimumConfidence,
        policy = configuration.rangePolicy,
      )
    ) {
      DepthSampleAccept.ACCEPT -> VertexAccept.ACCEPT
      DepthSampleAccept.ACCEPT_PROVISIONAL -> VertexAccept.ACCEPT_PROVISIONAL
      DepthSampleAccept.REJECT_INVALID_DEPTH -> VertexAccept.REJECT_INVALID_DEPTH
      DepthSampleAccept.REJECT_CONFIDENCE -> VertexAccept.REJECT_CONFIDENCE
    }
  }

  /**
   * Checks run from cheapest to costliest and stop at the first failure. An adaptive threshold is
   * reported only once the edge check has been reached.
   */
  private fun evaluateTriangle(
    triangle: IntArray,
    depthMillimeters: IntArray,
    positions: FloatArray,
    cameraPoseMatrix: FloatArray,
    focalDepthX: Float,
    focalDepthY: Float,
    pixelSpacingX: Float,
    pixelSpacingY: Float,
  ): TriangleEvaluation {
    if (triangle.any { !positions.validPosition(it) }) {
      return TriangleEvaluation(
        candidate = null,
        rejectReason = TriangleRejectReason.INVALID_VERTEX,
        adaptiveEdgeThresholdMeters = Float.NaN,
      )
    }
    // Raw depths are used rather than world positions, so the discontinuity test stays in camera
    // range units.
    val depthValues = triangle.map { index -> depthMillimeters[index] / 1000.0f }
    val minimumDepth = depthValues.min()
    val maximumDepth = depthValues.max()
    // The allowed spread is the larger of a fixed and a depth-proportional limit, so far surfaces
    // get more slack. With absolute 0.05 and relative 0.04 at a 2 m minimum depth, the larger
    // value, 0.08 m, applies.
    val allowedDepthRange = max(
      configuration.absoluteDiscontinuityMeters,
      configuration.relativeDiscontinuity * minimumDepth,
    )
    if (maximumDepth - minimumDepth > allowedDepthRange) {
      return TriangleEvaluation(
        candidate = null,
        rejectReason = TriangleRejectReason.DISCONTINUITY,
        adaptiveEdgeThresholdMeters = Float.NaN,
      )
    }

    // A null candidate means a near-zero cross product, which is a degenerate triangle, so it is
    // reported as an area rejection.
    val candidate = triangleCandidate(triangle, positions)
      ?: return TriangleEvaluation(
        candidate = null,
        rejectReason = TriangleRejectReason.AREA,
        adaptiveEdgeThresholdMeters = Float.NaN,
      )
    // With filtering disabled, only missing vertices, discontinuities and degenerate triangles
    // reject anything.
    if (!configuration.enabled) {
      return TriangleEvaluation(
        candidate = candidate,
        rejectReason = null,
        adaptiveEdgeThresholdMeters = Float.NaN,
      )
    }

    val meanDepth = (depthValues[0] + depthValues[1] + depthValues[2]) / 3.0f
    val allowedEdge = allowedWorldEdgeMeters(
      meanDepthMeters = meanDepth,
      focalDepthX = focalDepthX,
      focalDepthY = focalDepthY,
      pixelSpacingX = pixelSpacingX,
      pixelSpacingY = pixelSpacingY,
    )
    // The longest of the three world edges is compared, so one stretched edge is enough to reject.
    if (candidate.maximumEdgeMeters > allowedEdge) {
      return TriangleEvaluation(
        candidate = null,
        rejectReason = TriangleRejectReason.EDGE_LENGTH,
        adaptiveEdgeThresholdMeters = allowedEdge,
      )
    }
    if (candidate.areaSquareMeters < configuration.minimumTriangleAreaSquareMeters) {
      return TriangleEvaluation(
        candidate = null,
        rejectReason = TriangleRejectReason.AREA,
        adaptiveEdgeThresholdMeters = allowedEdge,
      )
    }

    // Entries 12..14 are read as the camera position, which is the translation column of a
    // column-major 4×4 pose.
    val cameraToCentroidX = cameraPoseMatrix[12] - candidate.centroidX
    val cameraToCentroidY = cameraPoseMatrix[13] - candidate.centroidY
    val cameraToCentroidZ = cameraPoseMatrix[14] - candidate.centroidZ
    val cameraDistance = vectorLength(cameraToCentroidX, cameraToCentroidY, cameraToCentroidZ)
    if (cameraDistance <= VECTOR_EPSILON) {
      return TriangleEvaluation(
        candidate = null,
        rejectReason = TriangleRejectReason.FACING,
        adaptiveEdgeThresholdMeters = allowedEdge,
      )
    }
    // Cosine between the unit normal and the unit direction from the centroid toward the camera; 1
    // means the triangle faces the camera head-on.
    val facing = (
      candidate.normalX * cameraToCentroidX +
        candidate.normalY * cameraToCentroidY +
        candidate.normalZ * cameraToCentroidZ
      ) / cameraDistance
    // The negated form also rejects a NaN result, which a plain `<` test would let through.
    if (!(facing >= configuration.minimumCameraFacingNormalDot)) {
      return TriangleEvaluation(
        candidate = null,
        rejectReason = TriangleRejectReason.FACING,
        adaptiveEdgeThresholdMeters = allowedEdge,
      )
    }

    return TriangleEvaluation(
      candidate = candidate,
      rejectReason = null,
      adaptiveEdgeThresholdMeters = allowedEdge,
    )
  }

  /**
   * Returns the unit normal, the longest edge, the area and the centroid in one pass, or null when
   * the cross product is shorter than `VECTOR_EPSILON`.
   */
  private fun triangleCandidate(
    triangle: IntArray,
    positions: FloatArray,
  ): TriangleCandidate? {
    val aOffset = triangle[0] * POSITION_COMPONENTS
    val bOffset = triangle[1] * POSITION_COMPONENTS
    val cOffset = triangle[2] * POSITION_COMPONENTS
    val aBX = positions[bOffset] - positions[aOffset]
    val aBY = positions[bOffset + 1] - positions[aOffset + 1]
    val aBZ = positions[bOffset + 2] - positions[aOffset + 2]
    val aCX = positions[cOffset] - positions[aOffset]
    val aCY = positions[cOffset + 1] - positions[aOffset + 1]
    val aCZ = positions[cOffset + 2] - positions[aOffset + 2]
    // Cross product (B−A)×(C−A); its length is twice the triangle's area.
    val normalX = aBY * aCZ - aBZ * aCY
    val normalY = aBZ * aCX - aBX * aCZ
    val normalZ = aBX * aCY - aBY * aCX
    val normalLength = vectorLength(normalX, normalY, normalZ)
    if (normalLength <= VECTOR_EPSILON) return null
    val longestEdge = maxOf(
      vectorLength(aBX, aBY, aBZ),
      vectorLength(aCX, aCY, aCZ),
      vectorLength(
        positions[cOffset] - positions[bOffset],
        positions[cOffset + 1] - positions[bOffset + 1],
        positions[cOffset + 2] - positions[bOffset + 2],
      ),
    )
    return TriangleCandidate(
      normalX = normalX / normalLength,
      normalY = normalY / normalLength,
      normalZ = normalZ / normalLength,
      maximumEdgeMeters = longestEdge,
      areaSquareMeters = normalLength * 0.5f,
      centroidX = (positions[aOffset] + positions[bOffset] + positions[cOffset]) / 3.0f,
      centroidY = (positions[aOffset + 1] + positions[bOffset + 1] + positions[cOffset + 1]) / 3.0f,
      centroidZ = (positions[aOffset + 2] + positions[bOffset + 2] + positions[cOffset + 2]) / 3.0f,
    )
  }

  /**
   * Expected world size of one grid step at the mean depth, widened for the cell diagonal, scaled
   * by the configured factor and clamped to the configured range.
   */
  private fun allowedWorldEdgeMeters(
    meanDepthMeters: Float,
    focalDepthX: Float,
    focalDepthY: Float,
    pixelSpacingX: Float,
    pixelSpacingY: Float,
  ): Float {
    if (!configuration.adaptiveEdgeEnabled) return configuration.maximumWorldEdgeMeters
    if (!focalDepthX.isFinite() || !focalDepthY.isFinite() ||
      focalDepthX <= 0.0f || focalDepthY <= 0.0f
    ) {
      return configuration.maximumWorldEdgeMeters
    }
    // The coarser axis wins. For example, spacing 4 over focal 200 gives 0.02 per metre, 0.03 m at
    // 1.5 m, and about 0.0426 after the diagonal factor.
    val expectedWorldPixelSize = max(
      pixelSpacingX / focalDepthX,
      pixelSpacingY / focalDepthY,
    ) * meanDepthMeters
    val diagonalAdjusted = expectedWorldPixelSize * DIAGONAL_EDGE_FACTOR
    return (configuration.adaptiveEdgeFactor * diagonalAdjusted).coerceIn(
      configuration.minimumAllowedWorldEdgeMeters,
      configuration.maximumWorldEdgeMeters,
    )
  }

  /**
   * Both normals are unit length, so this dot product is the cosine of the angle between the two
   * faces.
   */
  private fun normalDot(
    first: TriangleCandidate,
    second: TriangleCandidate,
  ): Float =
    first.normalX * second.normalX +
      first.normalY * second.normalY +
      first.normalZ * second.normalZ

  private fun vectorLength(
    x: Float,
    y: Float,
    z: Float,
  ): Float = sqrt(x * x + y * y + z * z)

  /**
   * Only even slots of the six-entry array are used. `index / 2` yields 0, 1 and 2, giving the
   * edges A–B, B–C and C–A as pairs of xyz points.
   */
  private fun appendRejectedEdges(
    triangle: IntArray,
    positions: FloatArray,
    output: MutableList<Float>,
  ) {
    intArrayOf(
      triangle[0], triangle[1],
      triangle[1], triangle[2],
      triangle[2], triangle[0],
    ).forEachIndexed { index, _ ->
      if (index % 2 == 0) {
        val first = triangle[index / 2]
        val second = triangle[(index / 2 + 1) % 3]
        if (positions.validPosition(first) && positions.validPosition(second)) {
          positions.appendPosition(first, output)
          positions.appendPosition(second, output)
        }
      }
    }
  }

  /**
   * Only x is tested, because the builder fills all three components or none.
   */
  private fun FloatArray.validPosition(index: Int): Boolean =
    this[index * POSITION_COMPONENTS].isFinite()

  private fun FloatArray.appendPosition(
    index: Int,
    output: MutableList<Float>,
  ) {
    val offset = index * POSITION_COMPONENTS
    output += this[offset]
    output += this[offset + 1]
    output += this[offset + 2]
  }

  private fun transformPoint(
    matrix: FloatArray,
    x: Float,
    y: Float,
    z: Float,
    output: FloatArray,
    offset: Int,
  ) {
    output[offset] = matrix[0] * x + matrix[4] * y + matrix[8] * z + matrix[12]
    output[offset + 1] = matrix[1] * x + matrix[5] * y + matrix[9] * z + matrix[13]
    output[offset + 2] = matrix[2] * x + matrix[6] * y + matrix[10] * z + matrix[14]
  }

  private enum class VertexAccept {
    ACCEPT,
    ACCEPT_PROVISIONAL,
    REJECT_INVALID_DEPTH,
    REJECT_CONFIDENCE,
  }

  /**
   * `INVALID_VERTEX` and `BUDGET` have no dedicated counter in the rejection totals.
   */
  private enum class TriangleRejectReason {
    INVALID_VERTEX,
    DISCONTINUITY,
    EDGE_LENGTH,
    AREA,
    FACING,
    ADJACENT_NORMAL,
    BUDGET,
  }

  private data class TriangleCandidate(
    val normalX: Float,
    val normalY: Float,
    val normalZ: Float,
    val maximumEdgeMeters: Float,
    val areaSquareMeters: Float,
    val centroidX: Float,
    val centroidY: Float,
    val centroidZ: Float,
  )

  /**
   * A non-null `candidate` means the triangle passed, and `rejectReason` is then null.
   */
  private data class TriangleEvaluation(
    val candidate: TriangleCandidate?,
    val rejectReason: TriangleRejectReason?,
    val adaptiveEdgeThresholdMeters: Float,
  )

  companion object {
    private const val POSITION_COMPONENTS = 3
    /**
     * The largest unsigned 16-bit value; indices above 32,767 are stored as negative `Short`
     * values with the same bit pattern.
     */
    private const val MAXIMUM_INDEXED_VERTEX_COUNT = 65_535
    private const val VECTOR_EPSILON = 0.00000001f
    /**
     * Slightly above √2, so a cell's diagonal edge fits under the limit set for its sides.
     */
    private const val DIAGONAL_EDGE_FACTOR = 1.42f
  }
}
