package kr.co.sydavo.oriscene.fieldcapture

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.SystemClock
import android.util.Log
import com.google.ar.core.Session
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.round

class OrisceneArCaptureView(
    context: Context,
    appContext: AppContext
) : ExpoView(context, appContext), GLSurfaceView.Renderer {
    private data class PublishedGeometry(
        val mesh: LiveDepthMeshSnapshot,
        val renderMode: String,
        val fusion: SurfaceFusionSnapshot,
        val decision: GeometrySourceDecision,
        val worldFrame: WorldFrameContinuity,
        val qualityStyle: WireframeLineStyle
    )

    private var session: Session? = null
    private var appliedDisplayGeometry: ArDisplayGeometry? = null
    private var displayGeometryUpdateCount: Int = 0
    private var viewportWidth: Int = 0
    private var viewportHeight: Int = 0

    private var lastPointCloudDiagnosticSignature: String? = null
    private var lastPointCloudDiagnosticElapsedMs: Long = 0L

    companion object {
        private const val POINT_CLOUD_DIAGNOSTIC_INTERVAL_MS: Long = 5_000L
        private const val OPERATOR_OVERLAY_CELL_SIZE_METERS: Float = 0.015f
        /**
         * Weak keys let a view that is never unregistered drop out once it is garbage collected;
         * the set is synchronized because lifecycle calls may come from other threads.
         */
        private val activeViews =
            Collections.synchronizedSet(
                Collections.newSetFromMap(WeakHashMap<OrisceneArCaptureView, Boolean>())
            )

        private fun register(view: OrisceneArCaptureView) {
            activeViews.add(view)
        }

        private fun unregister(view: OrisceneArCaptureView) {
            activeViews.remove(view)
        }

        fun onActivityForegrounded() {
            // Iterates a snapshot so a callback that adds or removes views does not modify the set
            // being walked.
            activeViews.toList().forEach { it.onActivityForegrounded() }
        }

        fun onActivityBackgrounded() {
            activeViews.toList().forEach { it.onActivityBackgrounded() }
        }

        fun destroyAll() {
            activeViews.toList().forEach { it.destroy() }
        }
    }

    private fun logPointCloudDiagnostic(signature: String) {
        val now = SystemClock.elapsedRealtime()
        // Repeat the same signature at most once per interval.
        if (
            signature == lastPointCloudDiagnosticSignature &&
            now - lastPointCloudDiagnosticElapsedMs < POINT_CLOUD_DIAGNOSTIC_INTERVAL_MS
        ) {
            return
        }

        // A new signature logs at once, and each log restarts the interval.
        lastPointCloudDiagnosticElapsedMs = now
        lastPointCloudDiagnosticSignature = signature
        Log.i(
            "ORISCENE_GEOMETRY",
            "ORISCENE_GEOMETRY action=POINT_CLOUD_BUFFER " + signature
        )
    }

    private fun depthPointsFromSnapshot(
        depth: DepthFrameSnapshot
    ): List<GeometryPoint> = DepthSampleGate.sampleWorldPoints(depth, 512)

    private fun sampleWorldPointsForEvidence(
        points: List<GeometryPoint>,
        maxPoints: Int
    ): List<GeometryPoint> {
        if (points.size <= maxPoints) {
            // Returns a copy even when no sampling is needed.
            return points.toList()
        }
        // Integer stride, e.g. 1500 points with maxPoints 512 gives stride 2 and keeps indices 0,
        // 2, …, 1022.
        val stride = maxOf(1, points.size / maxPoints)
        val sampled = ArrayList<GeometryPoint>(maxPoints)
        var index = 0
        while (index < points.size && sampled.size < maxPoints) {
            sampled.add(points[index])
            index += stride
        }
        return sampled
    }

    private fun mergeObservedOverlayPoints(
        primary: List<GeometryPoint>,
        secondary: List<GeometryPoint>,
        maxPoints: Int
    ): List<GeometryPoint> {
        if (primary.isEmpty()) {
            return sampleWorldPointsForEvidence(secondary, maxPoints)
        }
        if (secondary.isEmpty()) {
            return sampleWorldPointsForEvidence(primary, maxPoints)
        }

        // Points are keyed by 1.5 cm grid cell, e.g. x = 0.02 m rounds 1.333 to cell 1.0.
        val merged = LinkedHashMap<String, GeometryPoint>(maxPoints.times(2))
        // Keeps the most confident point per grid cell.
        fun appendObservedOverlayPoints(
            points: List<GeometryPoint>
        ) {
            points.forEach { point ->
                val key =
                    "${round(point.x / OPERATOR_OVERLAY_CELL_SIZE_METERS)}:" +
                        "${round(point.y / OPERATOR_OVERLAY_CELL_SIZE_METERS)}:" +
                        "${round(point.z / OPERATOR_OVERLAY_CELL_SIZE_METERS)}"
                val existing = merged[key]
                // Strict comparison keeps the earlier point on equal confidence, so primary wins
                // ties because it is appended first.
                if (existing == null || point.confidence > existing.confidence) {
                    merged[key] = point
                }
            }
        }
        appendObservedOverlayPoints(primary)
        appendObservedOverlayPoints(secondary)
        // The merged set is sampled again so the result never exceeds maxPoints.
        return sampleWorldPointsForEvidence(merged.values.toList(), maxPoints)
    }

    private fun updateDisplayGeometry() {
        val activeSession = session ?: return
        val target = nextDisplayGeometry(
            appliedDisplayGeometry,
            displayRotation(),
            viewportWidth,
            viewportHeight
        ) ?: return
        activeSession.setDisplayGeometry(target.rotation, target.width, target.height)
        // Recorded only after setDisplayGeometry returns, so a failed call leaves the old geometry
        // to be applied again.
        appliedDisplayGeometry = target
        displayGeometryUpdateCount += 1
    }

    /**
     * Falls back to rotation 0 while the view has no display.
     */
    private fun displayRotation(): Int = display?.rotation ?: 0

    private data class RevealDiagnostics(
        val trackingValid: Boolean = false,
        val depthValid: Boolean = false,
        val readyVoxelCount: Int = 0,
        val fieldReadyVoxelCount: Int = 0,
        val openedVoxelCount: Int = 0,
        val fineEligiblePointCount: Int = 0,
        val operatorEligiblePointCount: Int = 0,
        val operatorEmittedPointCount: Int = 0,
        val projectedSampleCount: Int = 0,
        val openPercent: Double = 0.0,
        val maximumObservationCount: Int = 0,
        val maximumBaselineMeters: Double = 0.0,
        val maximumViewAngleDegrees: Double = 0.0,
        val maximumViewDirectionBins: Int = 0
    )
}
