// Stand-in for the Naver Map SDK's map (NaverMap, its UiSettings, CameraPosition, CameraUpdate and
// OnMapReadyCallback): it holds the map type, the UI flags, the camera after each update (zoom kept
// within the options' range) and the overlays attached to it, in the order they were attached.
package com.naver.maps.map

import com.naver.maps.geometry.LatLng
import com.naver.maps.map.overlay.Overlay

data class CameraPosition(val target: LatLng, val zoom: Double)

class CameraUpdate private constructor(val target: LatLng, val zoom: Double?) {
  companion object {
    /** Moves the centre and keeps the zoom. */
    fun scrollTo(target: LatLng) = CameraUpdate(target, null)

    fun scrollAndZoomTo(target: LatLng, zoom: Double) = CameraUpdate(target, zoom)
  }
}

fun interface OnMapReadyCallback {
  fun onMapReady(naverMap: NaverMap)
}

class UiSettings(options: NaverMapOptions) {
  var isLogoClickEnabled = true
  var isScrollGesturesEnabled = true
  var isZoomGesturesEnabled = true
  var isTiltGesturesEnabled = true
  var isRotateGesturesEnabled = true
  var isZoomControlEnabled = options.zoomControlEnabled
  var isCompassEnabled = options.compassEnabled
  var isScaleBarEnabled = options.scaleBarEnabled
  var isLocationButtonEnabled = options.locationButtonEnabled
}

class NaverMap(private val options: NaverMapOptions) {
  enum class MapType { Hybrid }

  var mapType: MapType? = options.mapType
  val uiSettings = UiSettings(options)
  var cameraPosition = clamped(options.camera)
    private set
  val overlays = mutableListOf<Overlay>()

  fun moveCamera(update: CameraUpdate) {
    cameraPosition = clamped(CameraPosition(update.target, update.zoom ?: cameraPosition.zoom))
  }

  private fun clamped(position: CameraPosition) =
    position.copy(zoom = position.zoom.coerceIn(options.minZoom, options.maxZoom))
}
