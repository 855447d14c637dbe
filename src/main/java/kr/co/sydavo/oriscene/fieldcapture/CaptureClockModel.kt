/*
 * Maps timestamps from each capture source onto Android elapsed-realtime for one recording session
 * and records the boundaries and finalization outcome of that session. Samples go into one
 * accumulator per source and segment, and each keeps a bounded window of (source, observed) anchor
 * pairs; a boundary whose reason splits segments sends later samples to new accumulators. The
 * lifecycle runs IDLE, then RECORDING after begin, then FINALIZING and FINALIZED through the two
 * finalization calls; record and markBoundary return false outside RECORDING. snapshot derives
 * offset, drift, residual, quality and confidence on demand. Every public method locks the
 * instance, so one model can be shared across threads.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.sqrt

internal class CaptureClockModel(
    private val maximumAnchorsPerMapping: Int = 128,
    private val maximumAbsoluteDriftPpm: Double = 1_000.0,
    private val maximumResidualRmsNs: Double = 5_000_000.0
) {
    /**
     * Bad configuration throws IllegalArgumentException at construction: the anchor window needs
     * at least two entries, and both thresholds must be positive.
     */
    init {
        require(maximumAnchorsPerMapping >= 2)
        require(maximumAbsoluteDriftPpm > 0.0)
        require(maximumResidualRmsNs > 0.0)
    }

    private var lifecycle = CaptureClockLifecycle.IDLE
    private var sessionEpoch = 0L
    private var initialRotationDegrees = 0
    private var currentSegmentIndex = 0
    /**
     * Keyed by source and segment index; the linked map keeps insertion order, so snapshot lists
     * mappings in the order each pair first received a sample.
     */
    private val accumulators = linkedMapOf<Pair<CaptureClockSource, Int>, MappingAccumulator>()
    private val boundaries = mutableListOf<CaptureClockBoundary>()
    private var finalizationAttemptCount = 0
    /**
     * Counts every tryBeginFinalization call made outside RECORDING, including calls before begin
     * and calls after finalization has completed.
     */
    private var finalizationDuplicateRequestCount = 0
    private var finalizationCompletionCount = 0
    private var finalizationReason: CaptureClockBoundaryReason? = null
    private var finalizationStartedElapsedRealtimeNs: Long? = null
    private var finalizationCompletedElapsedRealtimeNs: Long? = null
    private var finalizationSuccess: Boolean? = null
    private var finalizationErrorCode: String? = null

    /**
     * Throws if finalization has started but not completed. Otherwise begin wipes all earlier
     * evidence and writes the RECORDING_START boundary as sequence 0 in segment 0.
     */
    @Synchronized
    fun begin(elapsedRealtimeNs: Long, sessionEpoch: Long, rotationDegrees: Int) {
        require(elapsedRealtimeNs >= 0)
        require(
            lifecycle == CaptureClockLifecycle.IDLE ||
                lifecycle == CaptureClockLifecycle.FINALIZED
        )
        resetInternal()
        lifecycle = CaptureClockLifecycle.RECORDING
        this.sessionEpoch = sessionEpoch
        initialRotationDegrees = rotationDegrees
        addBoundary(
            reason = CaptureClockBoundaryReason.RECORDING_START,
            elapsedRealtimeNs = elapsedRealtimeNs,
            arcoreFrameTimestampNs = null,
            rotationDegrees = rotationDegrees
        )
    }

    /**
     * The lifecycle check comes before the argument checks, so negative timestamps throw only
     * while recording. False also means the accumulator rejected a duplicate or regressed source
     * timestamp.
     */
    @Synchronized
    fun record(
        source: CaptureClockSource,
        sourceTimestampNs: Long,
        observedElapsedRealtimeNs: Long
    ): Boolean {
        if (lifecycle != CaptureClockLifecycle.RECORDING) return false
        require(sourceTimestampNs >= 0)
        require(observedElapsedRealtimeNs >= 0)
        val key = source to currentSegmentIndex
        val accumulator = accumulators.getOrPut(key) {
            MappingAccumulator(
                source = source,
                segmentIndex = currentSegmentIndex,
                maximumAnchors = maximumAnchorsPerMapping
            )
        }
        return accumulator.record(sourceTimestampNs, observedElapsedRealtimeNs)
    }

    /**
     * The boundary is stored with the segment index from before the increment, so a splitting
     * boundary belongs to the segment it ends. For example, a split in segment 0 is logged as
     * segment 0, and later samples are keyed (source, 1).
     */
    @Synchronized
    fun markBoundary(
        reason: CaptureClockBoundaryReason,
        elapsedRealtimeNs: Long,
        arcoreFrameTimestampNs: Long?,
        sessionEpoch: Long = this.sessionEpoch,
        rotationDegrees: Int = initialRotationDegrees
    ): Boolean {
        if (lifecycle != CaptureClockLifecycle.RECORDING) return false
        require(elapsedRealtimeNs >= 0)
        require(arcoreFrameTimestampNs == null || arcoreFrameTimestampNs >= 0)
        addBoundary(reason, elapsedRealtimeNs, arcoreFrameTimestampNs, sessionEpoch, rotationDegrees)
        // Some boundaries start a new segment, so later samples go to fresh mappings.
        if (reason.splitsSegment()) currentSegmentIndex += 1
        // Later calls that omit sessionEpoch use this value. The rotation default stays
        // initialRotationDegrees.
        this.sessionEpoch = sessionEpoch
        return true
    }

    @Synchronized
    fun tryBeginFinalization(
        reason: CaptureClockBoundaryReason,
        elapsedRealtimeNs: Long,
        arcoreFrameTimestampNs: Long?
    ): Boolean {
        if (lifecycle != CaptureClockLifecycle.RECORDING) {
            finalizationDuplicateRequestCount += 1
            return false
        }
        // markBoundary runs while the lifecycle is still RECORDING; after the switch to FINALIZING
        // it would return false and log nothing.
        finalizationAttemptCount = 1
        markBoundary(reason, elapsedRealtimeNs, arcoreFrameTimestampNs)
        lifecycle = CaptureClockLifecycle.FINALIZING
        finalizationReason = reason
        finalizationStartedElapsedRealtimeNs = elapsedRealtimeNs
        return true
    }

    @Synchronized
    fun completeFinalization(
        success: Boolean,
        elapsedRealtimeNs: Long,
        errorCode: String? = null
    ): Boolean {
        // A second completion, or one made before finalization has begun, returns false and
        // changes nothing.
        if (lifecycle != CaptureClockLifecycle.FINALIZING || finalizationCompletionCount > 0) return false
        // If the completion time is earlier than the start, or a failure has no error code, the
        // call throws, and FINALIZING is left in place.
        require(elapsedRealtimeNs >= finalizationStartedElapsedRealtimeNs ?: 0L)
        require(success || !errorCode.isNullOrBlank())
        finalizationCompletionCount = 1
        finalizationCompletedElapsedRealtimeNs = elapsedRealtimeNs
        finalizationSuccess = success
        finalizationErrorCode = errorCode
        lifecycle = CaptureClockLifecycle.FINALIZED
        return true
    }

    /**
     * segmentCount is at least 1 even with no samples. The boundaries list is copied so later
     * calls cannot change a returned snapshot.
     */
    @Synchronized
    fun snapshot(): CaptureClockSnapshot = CaptureClockSnapshot(
        lifecycle = lifecycle,
        sessionEpoch = sessionEpoch,
        initialRotationDegrees = initialRotationDegrees,
        segmentCount = currentSegmentIndex + 1,
        mappings = accumulators.values.map {
            it.snapshot(maximumAbsoluteDriftPpm, maximumResidualRmsNs)
        },
        boundaries = boundaries.toList(),
        finalization = CaptureFinalizationEvidence(
            attemptCount = finalizationAttemptCount,
            duplicateRequestCount = finalizationDuplicateRequestCount,
            completionCount = finalizationCompletionCount,
            reason = finalizationReason,
            startedElapsedRealtimeNs = finalizationStartedElapsedRealtimeNs,
            completedElapsedRealtimeNs = finalizationCompletedElapsedRealtimeNs,
            success = finalizationSuccess,
            errorCode = finalizationErrorCode
        )
    )

    /**
     * Works from any state, including mid-finalization, and returns the model to IDLE.
     */
    @Synchronized
    fun reset() {
        resetInternal()
    }

    private fun addBoundary(
        reason: CaptureClockBoundaryReason,
        elapsedRealtimeNs: Long,
        arcoreFrameTimestampNs: Long?,
        sessionEpoch: Long = this.sessionEpoch,
        rotationDegrees: Int
    ) {
        // The sequence is the list size before the append, which gives a 0-based ordinal.
        boundaries += CaptureClockBoundary(
            sequence = boundaries.size,
            segmentIndex = currentSegmentIndex,
            reason = reason,
            elapsedRealtimeNs = elapsedRealtimeNs,
            arcoreFrameTimestampNs = arcoreFrameTimestampNs,
            sessionEpoch = sessionEpoch,
            rotationDegrees = rotationDegrees
        )
    }

    private fun resetInternal() {
        lifecycle = CaptureClockLifecycle.IDLE
        sessionEpoch = 0L
        initialRotationDegrees = 0
        currentSegmentIndex = 0
        accumulators.clear()
        boundaries.clear()
        finalizationAttemptCount = 0
        finalizationDuplicateRequestCount = 0
        finalizationCompletionCount = 0
        finalizationReason = null
        finalizationStartedElapsedRealtimeNs = null
        finalizationCompletedElapsedRealtimeNs = null
        finalizationSuccess = null
        finalizationErrorCode = null
    }

    /**
     * Has no locking of its own and is only reached through the outer synchronized methods.
     */
    private class MappingAccumulator(
        private val source: CaptureClockSource,
        private val segmentIndex: Int,
        private val maximumAnchors: Int
    ) {
        private var acceptedSampleCount = 0L
        private var duplicateCount = 0L
        private var regressionCount = 0L
        private var previousSourceTimestampNs: Long? = null
        private val anchors = ArrayDeque<Pair<Long, Long>>()

        /**
         * Source timestamps must rise strictly. With previous 100, a sample at 100 counts as a
         * duplicate, 90 counts as a regression, and 110 is accepted. Rejected samples leave
         * previous unchanged, and observed times are not checked for order.
         */
        fun record(sourceTimestampNs: Long, observedElapsedRealtimeNs: Long): Boolean {
            val previous = previousSourceTimestampNs
            if (previous != null) {
                when {
                    sourceTimestampNs == previous -> {
                        duplicateCount += 1
                        return false
                    }
                    sourceTimestampNs < previous -> {
                        regressionCount += 1
                        return false
                    }
                }
            }
            previousSourceTimestampNs = sourceTimestampNs
            acceptedSampleCount += 1
            anchors.addLast(sourceTimestampNs to observedElapsedRealtimeNs)
            // The window slides, but acceptedSampleCount keeps the full total. With a limit of
            // 128, the 129th sample drops the oldest anchor, so offset and drift then start from
            // the oldest anchor still held.
            if (anchors.size > maximumAnchors) anchors.removeFirst()
            return true
        }

        fun snapshot(
            maximumAbsoluteDriftPpm: Double,
            maximumResidualRmsNs: Double
        ): CaptureClockMapping {
            if (anchors.isEmpty()) {
                return CaptureClockMapping(
                    source = source,
                    targetClock = ELAPSED_REALTIME_CLOCK,
                    segmentIndex = segmentIndex,
                    offsetNs = null,
                    driftPpm = null,
                    sampleCount = acceptedSampleCount,
                    duplicateCount = duplicateCount,
                    regressionCount = regressionCount,
                    residualRmsNs = null,
                    quality = CaptureClockQuality.UNAVAILABLE,
                    confidence = CaptureClockConfidence.NONE,
                    reasons = listOf(CaptureClockReason.NO_SAMPLES)
                )
            }
            val first = anchors.first()
            val last = anchors.last()
            // Observed minus source time at the oldest retained anchor.
            val offsetNs = first.second - first.first
            val sourceDelta = last.first - first.first
            val observedDelta = last.second - first.second
            // sourceDelta is never negative, because accepted timestamps rise strictly; it is zero
            // only with a single anchor. For example, a source delta of 1,000,000,000 with an
            // observed delta of 1,000,001,000 gives 1000 / 1e9 × 1e6 = 1.0 ppm.
            val driftPpm = if (sourceDelta > 0) {
                (observedDelta - sourceDelta).toDouble() / sourceDelta.toDouble() * PARTS_PER_MILLION
            } else {
                null
            }
            // RMS distance of the anchors from the line through the first anchor with the drift slope.
            val residualRmsNs = driftPpm?.let { slopePpm ->
                val slope = 1.0 + slopePpm / PARTS_PER_MILLION
                anchors.sumOf { anchor ->
                    val predicted = first.second + (anchor.first - first.first) * slope
                    val residual = anchor.second - predicted
                    residual * residual
                }.let { sqrt(it / anchors.size) }
            } ?: 0.0
            // Several reasons can apply at once; each adds one entry in this fixed order.
            val reasons = buildList {
                if (anchors.size == 1) add(CaptureClockReason.SINGLE_ANCHOR_ONLY)
                if (duplicateCount > 0) add(CaptureClockReason.DUPLICATE_SOURCE_TIMESTAMP)
                if (regressionCount > 0) add(CaptureClockReason.SOURCE_TIMESTAMP_REGRESSION)
                if (driftPpm != null && abs(driftPpm) > maximumAbsoluteDriftPpm) {
                    add(CaptureClockReason.EXCESSIVE_DRIFT)
                }
                if (residualRmsNs > maximumResidualRmsNs) add(CaptureClockReason.HIGH_RESIDUAL)
            }
            // Branch order sets priority: any regression ever seen makes the mapping INVALID, even
            // with a healthy window. Duplicates alone never lower quality.
            val quality = when {
                regressionCount > 0 -> CaptureClockQuality.INVALID
                anchors.size == 1 -> CaptureClockQuality.SINGLE_ANCHOR
                reasons.any {
                    it == CaptureClockReason.EXCESSIVE_DRIFT ||
                        it == CaptureClockReason.HIGH_RESIDUAL
                } -> CaptureClockQuality.LIMITED
                else -> CaptureClockQuality.ESTIMATED
            }
            // HIGH needs at least 30 accepted samples in total, not just in the window, and a
            // residual of at most 1 ms. For example, 40 samples with a 2 ms residual give MEDIUM,
            // and a single sample gives LOW.
            val confidence = when {
                quality == CaptureClockQuality.INVALID -> CaptureClockConfidence.NONE
                acceptedSampleCount >= 30L && residualRmsNs <= HIGH_CONFIDENCE_RESIDUAL_NS -> CaptureClockConfidence.HIGH
                acceptedSampleCount >= 3L -> CaptureClockConfidence.MEDIUM
                else -> CaptureClockConfidence.LOW
            }
            return CaptureClockMapping(
                source = source,
                targetClock = ELAPSED_REALTIME_CLOCK,
                segmentIndex = segmentIndex,
                offsetNs = offsetNs,
                driftPpm = driftPpm,
                sampleCount = acceptedSampleCount,
                duplicateCount = duplicateCount,
                regressionCount = regressionCount,
                residualRmsNs = residualRmsNs,
                quality = quality,
                confidence = confidence,
                reasons = reasons.ifEmpty { listOf(CaptureClockReason.NONE) }
            )
        }
    }

    companion object {
        /**
         * Label written as the target clock of every mapping.
         */
        private const val ELAPSED_REALTIME_CLOCK = "android-elapsed-realtime"
        private const val PARTS_PER_MILLION = 1_000_000.0
        /**
         * Residual ceiling in nanoseconds for HIGH confidence; this equals 1 ms.
         */
        private const val HIGH_CONFIDENCE_RESIDUAL_NS = 1_000_000.0
    }
}
