/*
 * Holds a bounded history of camera poses with their intrinsics and optional image mapping, keyed
 * by nanosecond timestamps, so that a later frame can be paired with a pose. push appends entries,
 * replacing any entry with the same timestamp and evicting the oldest past capacity. lookup
 * returns an exact match, or a pose interpolated between the nearest earlier and later entries
 * when both lie within maxMatchDeltaNs. Every read and write of entries synchronizes on the
 * instance.
 */
package kr.co.sydavo.oriscene.fieldcapture

class ArPoseHistory(
    private val capacity: Int = DEFAULT_CAPACITY,
    private val maxMatchDeltaNs: Long = DEFAULT_MAX_MATCH_DELTA_NS
) {
    /**
     * This property is built before the init checks run, so the initial size is clamped to keep a
     * bad capacity from failing here rather than in require.
     */
    private val entries = ArrayDeque<ArPoseHistoryEntry>(capacity.coerceAtLeast(1))

    init {
        require(capacity >= 1)
        require(maxMatchDeltaNs >= 0L)
    }

    fun size(): Int = synchronized(this) { entries.size }

    fun clear() {
        synchronized(this) { entries.clear() }
    }

    fun push(
        timestampNs: Long,
        poseMatrix: FloatArray,
        intrinsics: DepthCameraIntrinsics,
        cpuImageMapping: DepthCpuImageMapping? = null
    ) {
        // Entries with a non-positive timestamp or a matrix that is not 4x4 are dropped without
        // error.
        if (timestampNs <= 0L || poseMatrix.size != 16) return
        val entry = ArPoseHistoryEntry(
            timestampNs = timestampNs,
            poseMatrix = poseMatrix.copyOf(),
            intrinsics = intrinsics,
            cpuImageMapping = cpuImageMapping
        )
        synchronized(this) {
            // A repeated timestamp replaces the old entry and moves to the end of the queue.
            entries.indexOfFirst { it.timestampNs == timestampNs }
                .takeIf { it >= 0 }
                ?.let(entries::removeAt)
            entries.addLast(entry)
            // Eviction follows insertion order, not timestamp: with capacity 90, the 91st push
            // drops the first entry pushed.
            while (entries.size > capacity) entries.removeFirst()
        }
    }

    fun lookup(timestampNs: Long): ArPoseLookupResult {
        if (timestampNs <= 0L) return ArPoseLookupResult(null, null, false)
        synchronized(this) {
            entries.firstOrNull { it.timestampNs == timestampNs }?.let { exact ->
                return ArPoseLookupResult(exact, 0L, true, false)
            }
            // Neighbours are found by scanning every entry, so the lookup does not depend on
            // entries being sorted.
            val before = entries
                .filter { it.timestampNs <= timestampNs }
                .maxByOrNull { it.timestampNs }
            val after = entries
                .filter { it.timestampNs >= timestampNs }
                .minByOrNull { it.timestampNs }
            
            if (before != null && after != null && before.timestampNs == after.timestampNs) {
                val delta = absoluteTimestampDeltaNs(before.timestampNs, timestampNs)
                if (delta > maxMatchDeltaNs) return ArPoseLookupResult(null, delta, false)
                return ArPoseLookupResult(before, delta, true, false)
            }
            
            // Example with a 50 ms limit: entries at 100 ms and 140 ms and a query at 110 ms give
            // deltas of 10 and 30 ms and t = 0.25. The before-entry then supplies intrinsics, and
            // deltaNs is 10 ms.
            if (before != null && after != null) {
                val beforeDelta = absoluteTimestampDeltaNs(before.timestampNs, timestampNs)
                val afterDelta = absoluteTimestampDeltaNs(after.timestampNs, timestampNs)
                // Both neighbours must be within the limit; otherwise no match is returned, with
                // the smaller delta.
                if (beforeDelta <= maxMatchDeltaNs && afterDelta <= maxMatchDeltaNs) {
                    val range = (after.timestampNs - before.timestampNs).toDouble()
                    val t = if (range <= 0.0) 0f else ((timestampNs - before.timestampNs) / range).toFloat().coerceIn(0f, 1f)
                    
                    val interpolatedPose = PoseSe3.interpolateMatrices(before.poseMatrix, after.poseMatrix, t)
                    // Intrinsics and mapping come from whichever neighbour is closer in time.
                    val interpolatedIntrinsics = if (t < 0.5f) before.intrinsics else after.intrinsics
                    val interpolatedMapping = if (t < 0.5f) before.cpuImageMapping else after.cpuImageMapping
                    
                    val interpolatedEntry = ArPoseHistoryEntry(
                        timestampNs = timestampNs,
                        poseMatrix = interpolatedPose,
                        intrinsics = interpolatedIntrinsics,
                        cpuImageMapping = interpolatedMapping
                    )
                    return ArPoseLookupResult(
                        entry = interpolatedEntry, 
                        deltaNs = minOf(beforeDelta, afterDelta), 
                        matched = true, 
                        interpolated = true
                    )
                } else {
                    return ArPoseLookupResult(null, minOf(beforeDelta, afterDelta), false)
                }
            }

            // Only one side exists when the query lies outside the stored range. That case never
            // matches, and the delta is null when the history is empty.
            val nearest = before ?: after
            val delta = nearest?.let { absoluteTimestampDeltaNs(it.timestampNs, timestampNs) }
            return ArPoseLookupResult(null, delta, false)
        }
    }

    /**
     * No interpolation or distance limit; only an identical timestamp returns an entry.
     */
    fun lookupExact(timestampNs: Long): ArPoseHistoryEntry? {
        if (timestampNs <= 0L) return null
        return synchronized(this) {
            entries.firstOrNull { it.timestampNs == timestampNs }
        }
    }

    companion object {
        const val DEFAULT_CAPACITY = 90
        /**
         * 50 ms in nanoseconds.
         */
        const val DEFAULT_MAX_MATCH_DELTA_NS = 50_000_000L
    }
}
