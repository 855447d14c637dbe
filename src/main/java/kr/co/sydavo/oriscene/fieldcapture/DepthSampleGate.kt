/*
 * Classifies individual depth samples by physical validity, distance and confidence, then applies
 * that verdict in two places: a quick check of whether a snapshot holds any usable sample, and a
 * grid sampler that turns usable samples into world points. classify is the single decision point,
 * and isUsable treats ACCEPT and ACCEPT_PROVISIONAL alike. snapshotIsUsable and sampleWorldPoints
 * both pass their DepthRangePolicy through to classify, so the readiness check and the map agree
 * on which samples count.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.sqrt

/** Point-level depth evidence policy shared by live UI and map builder. */
object DepthSampleGate {
    /** Minimum confidence for samples beyond the close range. */
    const val DEFAULT_FAR_MINIMUM_CONFIDENCE = 128

    /** Very close subjects use a looser confidence floor. */
    const val CLOSE_RANGE_MINIMUM_CONFIDENCE = 16

    /**
     * Near range band in which low-confidence samples are still kept provisionally.
     */
    fun closeRangeMeters(policy: DepthRangePolicy = DepthRangePolicy.DEFAULT): Float {
        return policy.nearRangeMeters
    }

    fun classify(
        millimeters: Int,
        confidence: Int?,
        confidenceAvailable: Boolean,
        farMinimumConfidence: Int = DEFAULT_FAR_MINIMUM_CONFIDENCE,
        closeRangeMinimumConfidence: Int = CLOSE_RANGE_MINIMUM_CONFIDENCE,
        policy: DepthRangePolicy = DepthRangePolicy.DEFAULT,
    ): DepthSampleAccept {
        // Physical validity is checked before confidence, so a sample outside the policy's range
        // is rejected however confident it is.
        if (!policy.isDepthSamplePhysicallyValid(millimeters)) {
            return DepthSampleAccept.REJECT_INVALID_DEPTH
        }
        // With no confidence data the sample is accepted outright, so ACCEPT_PROVISIONAL and
        // REJECT_CONFIDENCE only arise when a confidence value exists.
        if (!confidenceAvailable || confidence == null) {
            return DepthSampleAccept.ACCEPT
        }
        val meters = millimeters / 1000f
        // The boundary is inclusive. Example: 400 mm is 0.4 m; with a near range of 0.5 m,
        // confidence 10 is below the close floor of 16 and yields ACCEPT_PROVISIONAL rather than a
        // rejection.
        if (meters <= closeRangeMeters(policy)) {
            return if (confidence >= closeRangeMinimumConfidence) {
                DepthSampleAccept.ACCEPT
            } else {
                DepthSampleAccept.ACCEPT_PROVISIONAL
            }
        }
        // Example: 2000 mm with confidence 100 falls below the default far floor of 128 and gives
        // REJECT_CONFIDENCE.
        return if (confidence >= farMinimumConfidence) {
            DepthSampleAccept.ACCEPT
        } else {
            DepthSampleAccept.REJECT_CONFIDENCE
        }
    }

    fun isUsable(accept: DepthSampleAccept): Boolean =
        accept == DepthSampleAccept.ACCEPT || accept == DepthSampleAccept.ACCEPT_PROVISIONAL

    fun snapshotIsUsable(
        depth: DepthFrameSnapshot?,
        policy: DepthRangePolicy = DepthRangePolicy.DEFAULT,
    ): Boolean {
        // A null snapshot, a non-positive validSamples or an empty depth array answers false
        // without classifying anything.
        if (depth == null || depth.validSamples <= 0 || depth.depthMm.isEmpty()) return false
        // Strided probe to bound the work. Example: 49152 samples gives step 24 and 2048 probes,
        // while arrays under 4096 samples are scanned in full.
        val step = maxOf(1, depth.depthMm.size / 2048)
        var index = 0
        while (index < depth.depthMm.size) {
            // getOrNull yields null past the end of a short confidence array, and classify then
            // accepts that sample.
            val accept =
                classify(
                    millimeters = depth.depthMm[index],
                    confidence = if (depth.confidenceAvailable) depth.confidence?.getOrNull(index) else null,
                    confidenceAvailable = depth.confidenceAvailable,
                    policy = policy,
                )
            // Returns on the first usable probe, so false only means that none of the probed
            // samples were usable.
            if (isUsable(accept)) {
                return true
            }
            index += step
        }
        return false
    }

    /**
     * Deterministic grid sampling; accepted and provisionally accepted samples enter the map.
     */
    fun sampleWorldPoints(
        depth: DepthFrameSnapshot,
        maxPoints: Int,
        policy: DepthRangePolicy = DepthRangePolicy.DEFAULT,
    ): List<GeometryPoint> {
        if (maxPoints <= 0 || depth.width <= 0 || depth.height <= 0) return emptyList()
        // Without a resolvable mapping, no sample can be placed in world space, so the result is
        // empty.
        val mapping =
            DepthCoordinateMapper.resolveMapping(
                depthWidth = depth.width,
                depthHeight = depth.height,
                intrinsics = depth.intrinsics,
                provided = depth.cpuImageMapping,
            ) ?: return emptyList()
        val result = ArrayList<GeometryPoint>(maxPoints)
        // Sizes the grid to the frame's aspect ratio. Example: maxPoints 1000 on 256×192 gives
        // sqrt(1333.3) = 36 columns and 1000 / 36 = 27 rows, which is 972 probes.
        val stepCount = maxOf(1, sqrt(maxPoints * (depth.width.toDouble() / depth.height)).toInt())
        val columns = minOf(depth.width, stepCount)
        val rows = minOf(depth.height, maxOf(1, maxPoints / columns))
        val world = FloatArray(3)
        for (yi in 0 until rows) {
            // Samples the centre of each grid cell; coerceIn keeps rounding inside the frame.
            val y = (((yi + 0.5) * depth.height) / rows).toInt().coerceIn(0, depth.height - 1)
            for (xi in 0 until columns) {
                val x = (((xi + 0.5) * depth.width) / columns).toInt().coerceIn(0, depth.width - 1)
                // Reads depthMm and confidence row-major, with width as the stride.
                val index = y * depth.width + x
                val mm = depth.depthMm[index]
                val rawConfidence =
                    if (depth.confidenceAvailable) depth.confidence?.getOrNull(index) else null
                val accept =
                    classify(
                        millimeters = mm,
                        confidence = rawConfidence,
                        confidenceAvailable = depth.confidenceAvailable,
                        policy = policy,
                    )
                // Rejected samples are skipped, so the result can hold fewer points than the grid
                // has cells.
                if (!isUsable(accept)) continue
                val depthMeters = mm / 1000f
                // Projects from the pixel centre into the shared world buffer, which is
                // overwritten on each iteration and copied into a GeometryPoint straight away.
                DepthCoordinateMapper.worldPointFromDepthPixel(
                    depthX = x + 0.5f,
                    depthY = y + 0.5f,
                    depthMeters = depthMeters,
                    mapping = mapping,
                    intrinsics = depth.intrinsics,
                    cameraPoseMatrix = depth.poseMatrix,
                    out = world,
                    outOffset = 0,
                )
                // Without confidence data, every point gets a fixed weight of 0.7; otherwise the
                // raw value is scaled from 0–255 to 0–1, e.g. 128 becomes about 0.502.
                val confidence =
                    if (!depth.confidenceAvailable) {
                        0.7f
                    } else if (accept == DepthSampleAccept.ACCEPT_PROVISIONAL) {
                        (rawConfidence ?: 0) / 255f
                    } else {
                        (rawConfidence ?: 0) / 255f
                    }
                // Provisional samples are capped at 0.25 weight, while all others are clamped to
                // 0–1.
                result +=
                    GeometryPoint(
                        world[0],
                        world[1],
                        world[2],
                        if (depth.confidenceAvailable && accept == DepthSampleAccept.ACCEPT_PROVISIONAL) {
                            confidence.coerceIn(0f, 0.25f)
                        } else {
                            confidence.coerceIn(0f, 1f)
                        },
                        "depth",
                    )
            }
        }
        return result
    }
}
