/*
 * Hosts a Naver map inside an Expo view and draws a walked track on it as two polylines plus a
 * heading wedge at the last point. Prop setters store their values and call applyOverlays or
 * applyUiSettings, which do nothing until onMapReady supplies the NaverMap and then replays the
 * stored state. Lifecycle flags record which MapView calls have run, so resumeMap, pauseMap and
 * destroyMap never repeat or skip a step. A companion set of live views lets the host fan pause,
 * resume, low-memory and destroy calls out to every instance.
 */
package kr.co.sydavo.oriscene.navermap

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.widget.LinearLayout
import com.naver.maps.geometry.LatLng
import com.naver.maps.map.CameraPosition
import com.naver.maps.map.CameraUpdate
import com.naver.maps.map.MapView
import com.naver.maps.map.NaverMap
import com.naver.maps.map.NaverMapOptions
import com.naver.maps.map.OnMapReadyCallback
import com.naver.maps.map.overlay.PolygonOverlay
import com.naver.maps.map.overlay.PolylineOverlay
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import kr.co.sydavo.oriscene.navermap.NaverMapOverlayMath.GeoPoint
import java.util.Collections
import java.util.LinkedHashSet

/**
 * The constructor takes an AppContext as well as a Context, so this view cannot be inflated from
 * XML.
 */
@SuppressLint("ViewConstructor")
class OrisceneNaverMapView(context: Context, appContext: AppContext) :
    ExpoView(context, appContext), OnMapReadyCallback {

    /**
     * onMapReady fires at most once per view, guarded by readyEmitted, while onMapError is sent
     * only through emitError.
     */
    private val onMapReady by EventDispatcher<Map<String, Any>>()
    private val onMapError by EventDispatcher<Map<String, Any>>()

    /**
     * mapView is set by tryCreateMap, but naverMap only arrives later through the async onMapReady
     * callback.
     */
    private var mapView: MapView? = null
    private var naverMap: NaverMap? = null

    /**
     * Each flag records a MapView lifecycle call that succeeded, and destroyed is terminal: once
     * it is set, no lifecycle or overlay method acts again.
     */
    private var resumed = false
    private var started = false
    private var created = false
    private var destroyed = false
    private var readyEmitted = false
    private var interactive = false

    private var points: List<GeoPoint> = emptyList()
    private var completedCount: Int = 0
    private var headingDegrees: Double? = null
    /**
     * Feeds back into smoothHeadingDegrees on every update, and only this smoothed value reaches
     * the wedge; headingDegrees keeps the raw input.
     */
    private var smoothedHeadingDegrees: Double? = null
    private var needsRecapture: Boolean = false
    private var trackUncertain: Boolean = false

    private var completedPolyline: PolylineOverlay? = null
    private var activePolyline: PolylineOverlay? = null
    private var headingOverlay: PolygonOverlay? = null
    // Set once the camera fit zoom has been applied to a non-empty track;
    // reset when the track becomes empty.
    private var trackZoomApplied = false

    /**
     * The view joins activeViews even when tryCreateMap bails out, and it stays there until
     * destroyMap; the lifecycle methods then return early because mapView is null.
     */
    init {
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        clipChildren = true
        clipToPadding = true
        activeViews.add(this)
        tryCreateMap()
    }

    fun setPointsJson(raw: String?) {
        // Props set before the map is ready are only stored, because applyOverlays returns without
        // a NaverMap.
        points = NaverMapOverlayMath.parsePointsJson(raw)
        applyOverlays()
    }

    fun setCompletedCount(value: Int?) {
        // Null and negative values clamp to zero, so -3 becomes 0.
        completedCount = (value ?: 0).coerceAtLeast(0)
        applyOverlays()
    }

    fun setHeadingDegrees(value: Double?) {
        headingDegrees = value
        // Smooth the heading so the wedge doesn't jump at every bearing tick.
        smoothedHeadingDegrees = NaverMapOverlayMath.smoothHeadingDegrees(smoothedHeadingDegrees, value)
        applyOverlays()
    }

    fun setNeedsRecapture(value: Boolean?) {
        // Null counts as false.
        needsRecapture = value == true
        applyOverlays()
    }

    fun setTrackUncertain(value: Boolean?) {
        trackUncertain = value == true
        applyOverlays()
    }

    fun setInteractive(value: Boolean?) {
        interactive = value == true
        applyUiSettings()
    }

    // MARK: - OnMapReadyCallback

    override fun onMapReady(map: NaverMap) {
        // Skips the callback when destroyMap ran before getMapAsync delivered it, so a torn-down
        // map is never configured.
        if (destroyed) return
        naverMap = map
        try {
            map.mapType = NaverMap.MapType.Hybrid
            map.uiSettings.isLogoClickEnabled = false
            applyUiSettings()
            // Replays props that arrived before the map was ready.
            applyOverlays()

            if (!readyEmitted) {
                readyEmitted = true
                onMapReady(
                    mapOf(
                        "hybrid" to true,
                        "clientIdConfigured" to OrisceneNaverMapModule.hasClientId(context),
                    ),
                )
            }
        } catch (error: Exception) {
            emitError("map-ready", error)
        }
    }

    // MARK: - Lifecycle

    fun resumeMap() {
        // Starts before resuming and sets each flag right after its call succeeds, so a failure
        // partway leaves flags that match the MapView's real state.
        val mv = mapView ?: return
        if (!created || destroyed) return
        try {
            if (!started) {
                mv.onStart()
                started = true
            }
            if (!resumed) {
                mv.onResume()
                resumed = true
            }
        } catch (error: Exception) {
            emitError("lifecycle-resume", error)
        }
    }

    fun pauseMap() {
        val mv = mapView ?: return
        if (!created || destroyed) return
        try {
            // Undoes resumeMap in reverse order: pause, then stop.
            if (resumed) {
                mv.onPause()
                resumed = false
            }
            if (started) {
                mv.onStop()
                started = false
            }
        } catch (error: Exception) {
            // Log only, so callers such as destroyMap can keep tearing down.
            Log.w(TAG, "pauseMap failed", error)
        }
    }

    fun destroyMap() {
        if (destroyed) return
        // Must run before destroyed is set, because pauseMap returns early once destroyed is true.
        pauseMap()
        destroyed = true
        // Removing the view here keeps the companion fan-out from reaching it again.
        activeViews.remove(this)
        clearOverlays()
        naverMap = null
        val mv = mapView
        // The field is cleared before onDestroy, so a failing onDestroy still leaves no reference
        // to the dead MapView.
        mapView = null
        if (mv != null && created) {
            try {
                mv.onDestroy()
            } catch (error: Exception) {
                Log.w(TAG, "onDestroy failed", error)
            }
        }
        created = false
        removeAllViews()
    }

    fun onHostLowMemory() {
        try {
            mapView?.onLowMemory()
        } catch (error: Exception) {
            Log.w(TAG, "onLowMemory failed", error)
        }
    }

    // MARK: - Internal

    private fun tryCreateMap() {
        // Without a client ID the view stays empty and reports client-id-missing, so later
        // lifecycle calls all return early.
        if (!OrisceneNaverMapModule.hasClientId(context)) {
            emitError(
                "client-id-missing",
                IllegalStateException("Naver Maps CLIENT_ID meta-data is missing"),
            )
            return
        }

        try {
            val options = NaverMapOptions()
                .mapType(NaverMap.MapType.Hybrid)
                // TextureView instead of the default SurfaceView.
                .useTextureView(true)
                .compassEnabled(false)
                .scaleBarEnabled(false)
                .zoomControlEnabled(false)
                .locationButtonEnabled(false)
                .indoorEnabled(false)
                .liteModeEnabled(false)
                .minZoom(5.0)
                .maxZoom(21.0)
                .camera(CameraPosition(NaverMapOverlayMath.DEFAULT_CENTER.toLatLng(), NaverMapOverlayMath.DEFAULT_ZOOM))

            val newMapView = MapView(context, options).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
            }
            addView(newMapView)
            mapView = newMapView

            // Starts from an empty Bundle, so no saved state is restored. Each flag is set right
            // after its call, so if a later step throws, destroyMap still calls onDestroy because
            // created is already true.
            newMapView.onCreate(Bundle())
            created = true
            newMapView.onStart()
            started = true
            newMapView.onResume()
            resumed = true
            // Requested last, once the view is attached and resumed; the map arrives later in
            // onMapReady.
            newMapView.getMapAsync(this)
        } catch (error: Exception) {
            emitError("map-create", error)
        }
    }

    private fun applyUiSettings() {
        // Scroll, zoom and rotate follow interactive, while tilt and the built-in controls stay
        // off either way.
        val settings = naverMap?.uiSettings ?: return
        try {
            settings.isScrollGesturesEnabled = interactive
            settings.isZoomGesturesEnabled = interactive
            settings.isTiltGesturesEnabled = false
            settings.isRotateGesturesEnabled = interactive
            settings.isZoomControlEnabled = false
            settings.isCompassEnabled = false
            settings.isScaleBarEnabled = false
            settings.isLocationButtonEnabled = false
        } catch (error: Exception) {
            Log.w(TAG, "applyUiSettings failed", error)
        }
    }

    /**
     * Runs on every prop change, rebuilding all overlays from scratch and moving the camera each
     * time.
     */
    private fun applyOverlays() {
        val map = naverMap ?: return
        if (destroyed) return
        try {
            val safePoints = NaverMapOverlayMath.sanitizePoints(points)
            // An empty track clears the flag, so the next non-empty track gets a fresh fit zoom.
            if (safePoints.isEmpty()) trackZoomApplied = false
            val split = NaverMapOverlayMath.splitTrack(safePoints, completedCount)
            val camera = NaverMapOverlayMath.cameraFor(safePoints, trackZoomApplied)
            val density = resources.displayMetrics.density
            // A density of 2.75 gives 11 px; a density of 0.75 gives 3, which is raised to 4.
            val primaryWidth = (4f * density).toInt().coerceAtLeast(4)
            val activeColor = if (trackUncertain) COLOR_UNCERTAIN else COLOR_ACTIVE

            // Detach the previous overlays before rebuilding them.
            completedPolyline?.map = null
            activePolyline?.map = null
            headingOverlay?.map = null
            completedPolyline = null
            activePolyline = null
            headingOverlay = null

            // A polyline needs at least two coordinates, so shorter parts of the split are left
            // undrawn.
            if (split.completed.size >= 2) {
                completedPolyline = PolylineOverlay().apply {
                    coords = split.completed.toLatLngs()
                    color = COLOR_COMPLETED
                    width = primaryWidth
                    capType = PolylineOverlay.LineCap.Round
                    joinType = PolylineOverlay.LineJoin.Round
                    zIndex = 0
                    this.map = map
                }
            }
            if (split.active.size >= 2) {
                activePolyline = PolylineOverlay().apply {
                    coords = split.active.toLatLngs()
                    color = activeColor
                    width = primaryWidth
                    capType = PolylineOverlay.LineCap.Round
                    joinType = PolylineOverlay.LineJoin.Round
                    // The dash length is twice the line width and the gap equals it, e.g. 22 px on
                    // and 11 px off at width 11.
                    if (needsRecapture) {
                        // Dashed line while a recapture is needed.
                        setPattern(primaryWidth * 2, primaryWidth)
                    }
                    // The z-index order is completed track 0, active track 1 and heading wedge 2,
                    // which keeps the wedge on top.
                    zIndex = 1
                    this.map = map
                }
            }

            // The wedge is drawn at the last sanitized point even when no heading has been set;
            // headingPolygon receives the null.
            val lastPoint = safePoints.lastOrNull()
            if (lastPoint != null) {
                headingOverlay = PolygonOverlay().apply {
                    coords = NaverMapOverlayMath.headingPolygon(lastPoint, smoothedHeadingDegrees).toLatLngs()
                    color = COLOR_HEADING_FILL
                    outlineColor = COLOR_HEADING_STROKE
                    outlineWidth = (1f * density).toInt().coerceAtLeast(1)
                    zIndex = 2
                    this.map = map
                }
            }

            // Zoom only when cameraFor supplies one; otherwise just re-center.
            val center = LatLng(camera.center.latitude, camera.center.longitude)
            val zoom = camera.zoom
            if (zoom != null) {
                map.moveCamera(CameraUpdate.scrollAndZoomTo(center, zoom))
                // Only an applied zoom with real points sets the flag, and it is passed back into
                // later cameraFor calls.
                if (safePoints.isNotEmpty()) trackZoomApplied = true
            } else {
                map.moveCamera(CameraUpdate.scrollTo(center))
            }
        } catch (error: Exception) {
            emitError("overlay", error)
        }
    }

    /**
     * Detach errors are swallowed, but the references are cleared regardless, so nothing keeps a
     * dead overlay.
     */
    private fun clearOverlays() {
        try {
            completedPolyline?.map = null
            activePolyline?.map = null
            headingOverlay?.map = null
        } catch (_: Exception) {
            // Ignore detach failures.
        }
        completedPolyline = null
        activePolyline = null
        headingOverlay = null
    }

    private fun emitError(code: String, error: Exception) {
        Log.w(TAG, "Naver map error code=$code", error)
        try {
            // When the exception has no message, the error code doubles as the message.
            onMapError(mapOf("errorCode" to code, "message" to (error.message ?: code)))
        } catch (dispatchError: Exception) {
            // A failed dispatch must not break error handling.
            Log.w(TAG, "onMapError dispatch failed", dispatchError)
        }
    }

    private fun List<GeoPoint>.toLatLngs(): List<LatLng> = map { it.toLatLng() }

    private fun GeoPoint.toLatLng(): LatLng = LatLng(latitude, longitude)

    companion object {
        private const val TAG = "ORISCENE_NAVER_MAP"

        // The completed track is green, the active track blue, and the active track turns grey
        // when the track is uncertain.
        private val COLOR_COMPLETED = Color.parseColor("#27C77D")
        private val COLOR_ACTIVE = Color.parseColor("#38A9FF")
        private val COLOR_UNCERTAIN = Color.parseColor("#9AA9B6")
        private val COLOR_HEADING_FILL = Color.parseColor("#F5F8FA")
        private val COLOR_HEADING_STROKE = Color.parseColor("#07111A")

        // Views that are alive and not yet destroyed; used for host lifecycle fan-out.
        private val activeViews: MutableSet<OrisceneNaverMapView> =
            Collections.synchronizedSet(LinkedHashSet())

        /**
         * Pauses every live map view without destroying it.
         */
        fun onActivityBackgrounded() {
            // Iterates over a copy taken under the set's lock, because the per-view calls can
            // change the set while the loop runs.
            val snapshot = synchronized(activeViews) { activeViews.toList() }
            for (view in snapshot) view.pauseMap()
        }

        /**
         * Reverse of onActivityBackgrounded: resumes every live map view.
         */
        fun onActivityForegrounded() {
            val snapshot = synchronized(activeViews) { activeViews.toList() }
            for (view in snapshot) view.resumeMap()
        }

        fun onLowMemory() {
            val snapshot = synchronized(activeViews) { activeViews.toList() }
            for (view in snapshot) view.onHostLowMemory()
        }

        fun destroyAll() {
            val snapshot = synchronized(activeViews) { activeViews.toList() }
            // Each destroyMap removes its view from activeViews, so looping over the live set
            // instead of a snapshot would break iteration.
            for (view in snapshot) view.destroyMap()
        }
    }
}
