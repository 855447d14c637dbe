package kr.co.sydavo.oriscene.fieldcapture

import org.junit.Assert.assertEquals
import org.junit.Test

class EvidenceQualityTest {
    @Test
    fun repeatedViewsFromAWideBaselineRiseToGoodAndLostTrackingShowsLimitedAtOnce() {
        val pipeline = EvidenceQualityPipeline()
        val states = (1L..8L).map { frame ->
            // One point 2 m ahead, seen from a camera sliding 10 cm sideways per frame.
            val cameraX = -0.35f + 0.1f * (frame - 1)
            val style = pipeline.updateFromObservedPoints(
                sourceFrameId = frame,
                points = floatArrayOf(0.01f, 0.01f, -2f, 1f),
                cameraWorldPosition = WorldPoint3(cameraX, 0f, 0f),
                trackingValid = true,
                poseValid = true,
                runtimeReady = true,
            )
            val state = pipeline.latestResult()!!.state
            assertEquals(wireframeLineStyle(state), style)
            state
        }
        // One observation is critical; a rise is shown only after three frames agree, both to WARNING and to GOOD.
        val c = EvidenceQualityState.CRITICAL
        val w = EvidenceQualityState.WARNING
        assertEquals(listOf(c, c, c, w), states.take(4))
        assertEquals(EvidenceQualityState.GOOD, states.last())
        assertEquals(w, states[states.indexOf(EvidenceQualityState.GOOD) - 1])

        pipeline.updateFromObservedPoints(9L, floatArrayOf(0.01f, 0.01f, -2f, 1f), WorldPoint3(0f, 0f, 0f), false, true, true)
        val lost = pipeline.latestResult()!!
        assertEquals(EvidenceQualityState.LIMITED, lost.state)
        assertEquals(listOf(EvidenceQualityReason.TRACKING_LOST), lost.reasons)
        assertEquals("추적 제한", lost.copy.labelKorean)

        // Points taken at an invalid pose add no evidence, as without tracking.
        pipeline.updateFromObservedPoints(10L, floatArrayOf(1f, 1f, -2f, 1f), WorldPoint3(0f, 0f, 0f), true, false, true)
        assertEquals(false to 0, pipeline.latestSnapshot().let { it.trackingAccepted to it.evidenceContributionCount })
    }
}
