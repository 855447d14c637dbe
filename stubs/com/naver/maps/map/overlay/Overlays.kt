// Stand-in for the Naver Map SDK's overlays (Overlay, PolylineOverlay, PolygonOverlay): each keeps what
// it is given, and setting `map` detaches it from its previous map and attaches it to the new one.
package com.naver.maps.map.overlay

import com.naver.maps.geometry.LatLng
import com.naver.maps.map.NaverMap

abstract class Overlay {
  var zIndex = 0
  var map: NaverMap? = null
    set(value) {
      field?.overlays?.remove(this)
      field = value
      value?.overlays?.add(this)
    }
}

class PolylineOverlay : Overlay() {
  enum class LineCap { Round }

  enum class LineJoin { Round }

  var coords: List<LatLng> = emptyList()
  var color = 0
  var width = 0
  var capType: LineCap? = null
  var joinType: LineJoin? = null
  /** Dash and gap lengths in pixels, alternating; empty for a solid line. */
  var pattern: List<Int> = emptyList()
    private set

  fun setPattern(vararg pattern: Int) {
    this.pattern = pattern.toList()
  }
}

class PolygonOverlay : Overlay() {
  var coords: List<LatLng> = emptyList()
  var color = 0
  var outlineColor = 0
  var outlineWidth = 0
}
