/*
 * Sums the counters from each record call. snapshotAndReset returns that total along with the last
 * profile and render mode, then starts an empty window. Both methods lock the instance, so a
 * record cannot interleave with a snapshot.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal class MeshRejectionCounterWindow {
    private var accumulated = MeshRejectionCounters()
    /**
     * Until the first record call, snapshots report the NEAR profile and render mode "NONE".
     */
    private var lastProfileWire: String = MeshGridProfile.NEAR.wireValue
    private var lastRenderMode: String = "NONE"

    @Synchronized
    fun record(
        counters: MeshRejectionCounters,
        profileWire: String,
        renderMode: String,
    ) {
        accumulated = accumulated.merge(counters)
        lastProfileWire = profileWire
        lastRenderMode = renderMode
    }

    @Synchronized
    fun snapshotAndReset(): Pair<MeshRejectionCounters, DiagnosticMeta> {
        val snapshot = accumulated
        val meta = DiagnosticMeta(
            gridProfile = lastProfileWire,
            renderMode = lastRenderMode,
        )
        // Only the counters reset. A snapshot with no records since the last one reports zero
        // counts with the previous profile and mode.
        accumulated = MeshRejectionCounters()
        return snapshot to meta
    }

    data class DiagnosticMeta(
        val gridProfile: String,
        val renderMode: String,
    )
}
