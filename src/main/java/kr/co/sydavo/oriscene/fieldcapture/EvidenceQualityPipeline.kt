/*
 * Feeds depth mesh frames or observed point sets into the world surface evidence model, then
 * scores the resulting snapshot with the evaluator and returns the wireframe line style to draw.
 * Each update stores the new snapshot and tracks how many frames have passed since a snapshot last
 * gained evidence contributions. When no new data arrives, advance re-scores the stored snapshot
 * with one more frame of age. The latest result and snapshot are volatile so other threads can
 * read them, and reset clears the model, the evaluator and both counters together.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal class EvidenceQualityPipeline(
    private val enabled: Boolean = EVIDENCE_QUALITY_ENABLED,
    private val worldSurfaceEvidence: WorldSurfaceEvidenceModel = WorldSurfaceEvidenceModel(),
    private val evaluator: EvidenceQualityEvaluator = EvidenceQualityEvaluator(),
) {
    /**
     * Frames since a snapshot last had evidence contributions; passed to the evaluator as
     * evidenceAgeFrames.
     */
    private var evidenceAgeFrames = 0L

    @Volatile
    private var latestResult: EvidenceQualityResult? = null

    @Volatile
    private var latestSnapshot: WorldEvidenceSnapshot = worldSurfaceEvidence.snapshot()

    fun latestResult(): EvidenceQualityResult? = latestResult

    fun latestSnapshot(): WorldEvidenceSnapshot = latestSnapshot

    /**
     * Before the first update, or after reset, no result exists: an enabled pipeline then shows
     * the UNOBSERVED style, and a disabled one shows the legacy style.
     */
    fun currentStyle(): WireframeLineStyle =
        latestResult?.wireframeStyle ?: if (enabled) {
            wireframeLineStyle(EvidenceQualityState.UNOBSERVED)
        } else {
            legacyWireframeLineStyle()
        }

    fun reset(): WireframeLineStyle {
        worldSurfaceEvidence.reset()
        evaluator.reset()
        // The snapshot is taken again after the model reset, so that advance cannot re-score
        // evidence that was cleared.
        latestSnapshot = worldSurfaceEvidence.snapshot()
        evidenceAgeFrames = 0L
        latestResult = null
        return currentStyle()
    }

    fun updateFromDepthMesh(
        sourceFrameId: Long,
        meshFrame: LiveDepthMeshFrame,
        gridRows: Int,
        gridColumns: Int,
        vertexConfidence: IntArray?,
        cameraWorldPosition: WorldPoint3,
        trackingValid: Boolean,
        poseValid: Boolean,
        runtimeReady: Boolean,
    ): WireframeLineStyle {
        val snapshot = worldSurfaceEvidence.ingest(
            WorldEvidenceFrame(
                sourceFrameId = sourceFrameId,
                positions = meshFrame.positions,
                triangleIndices = meshFrame.triangleIndices,
                gridRows = gridRows,
                gridColumns = gridColumns,
                vertexConfidence = vertexConfidence,
                cameraWorldPosition = cameraWorldPosition,
                trackingValid = trackingValid,
                poseValid = poseValid,
            ),
        )
        // Unlike the point path, the mesh path hands tracking and pose validity to the model as
        // separate flags.
        return evaluate(snapshot, runtimeReady, trackingValid, poseValid)
    }

    fun updateFromObservedPoints(
        sourceFrameId: Long,
        points: FloatArray,
        cameraWorldPosition: WorldPoint3,
        trackingValid: Boolean,
        poseValid: Boolean,
        runtimeReady: Boolean,
    ): WireframeLineStyle {
        val snapshot = worldSurfaceEvidence.ingestObservedPoints(
            sourceFrameId = sourceFrameId,
            points = points,
            cameraWorldPosition = cameraWorldPosition,
            // Points taken at an invalid pose are refused like those taken without tracking.
            trackingValid = trackingValid && poseValid,
        )
        return evaluate(snapshot, runtimeReady, trackingValid, poseValid)
    }

    fun advance(
        runtimeReady: Boolean,
        trackingValid: Boolean,
        poseValid: Boolean,
    ): WireframeLineStyle {
        // No new evidence arrives here, so age only grows: three advance calls after an update
        // with contributions give an age of 3.
        evidenceAgeFrames += 1
        return evaluateLocked(latestSnapshot, runtimeReady, trackingValid, poseValid, evidenceAgeFrames)
    }

    private fun evaluate(
        snapshot: WorldEvidenceSnapshot,
        runtimeReady: Boolean,
        trackingValid: Boolean,
        poseValid: Boolean,
    ): WireframeLineStyle {
        latestSnapshot = snapshot
        // Age resets whenever the snapshot received new evidence contributions.
        evidenceAgeFrames = if (snapshot.evidenceContributionCount > 0) 0L else evidenceAgeFrames + 1L
        return evaluateLocked(snapshot, runtimeReady, trackingValid, poseValid, evidenceAgeFrames)
    }

    private fun evaluateLocked(
        snapshot: WorldEvidenceSnapshot,
        runtimeReady: Boolean,
        trackingValid: Boolean,
        poseValid: Boolean,
        ageFrames: Long,
    ): WireframeLineStyle {
        // When disabled, the evaluator is skipped and the stored result is cleared, so
        // currentStyle also falls back to the legacy style.
        if (!enabled) {
            latestResult = null
            return legacyWireframeLineStyle()
        }

        val result = evaluator.evaluate(
            snapshot = snapshot,
            runtime = EvidenceRuntimeState(
                runtimeReady = runtimeReady,
                trackingValid = trackingValid,
                poseValid = poseValid,
                evidenceAgeFrames = ageFrames,
            ),
        )
        // The result is stored before returning, so latestResult and currentStyle agree with the
        // style just returned.
        latestResult = result
        return result.wireframeStyle
    }

    companion object {
        const val EVIDENCE_QUALITY_ENABLED = true
    }
}
