// Stand-in for the Naver Map SDK's NaverMapOptions: the settings a MapView's map starts with, set by
// chained calls.
package com.naver.maps.map

import com.naver.maps.geometry.LatLng

class NaverMapOptions {
  var mapType: NaverMap.MapType? = null
    private set
  var useTextureView = false
    private set
  var compassEnabled = true
    private set
  var scaleBarEnabled = true
    private set
  var zoomControlEnabled = true
    private set
  var locationButtonEnabled = true
    private set
  var indoorEnabled = true
    private set
  var liteModeEnabled = false
    private set
  var minZoom = 0.0
    private set
  var maxZoom = 21.0
    private set
  var camera = CameraPosition(LatLng(0.0, 0.0), 0.0)
    private set

  fun mapType(value: NaverMap.MapType) = apply { mapType = value }

  fun useTextureView(value: Boolean) = apply { useTextureView = value }

  fun compassEnabled(value: Boolean) = apply { compassEnabled = value }

  fun scaleBarEnabled(value: Boolean) = apply { scaleBarEnabled = value }

  fun zoomControlEnabled(value: Boolean) = apply { zoomControlEnabled = value }

  fun locationButtonEnabled(value: Boolean) = apply { locationButtonEnabled = value }

  fun indoorEnabled(value: Boolean) = apply { indoorEnabled = value }

  fun liteModeEnabled(value: Boolean) = apply { liteModeEnabled = value }

  fun minZoom(value: Double) = apply { minZoom = value }

  fun maxZoom(value: Double) = apply { maxZoom = value }

  fun camera(value: CameraPosition) = apply { camera = value }
}
