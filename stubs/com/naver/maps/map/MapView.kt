// Stand-in for the Naver Map SDK's MapView: the view that hosts a map. It records the lifecycle calls it
// gets, makes its map on onCreate from the options, and answers getMapAsync on the main thread once the
// map exists (never after onDestroy).
package com.naver.maps.map

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View

class MapView(context: Context, private val options: NaverMapOptions) : View(context) {
  /** The lifecycle calls made so far, in order: "create", "start", "resume", "pause", "stop", "destroy". */
  val lifecycleCalls = mutableListOf<String>()
  private var map: NaverMap? = null
  private val waiting = mutableListOf<OnMapReadyCallback>()

  fun onCreate(savedInstanceState: Bundle?) {
    lifecycleCalls += "create"
    map = NaverMap(options)
    waiting.forEach(::answer)
    waiting.clear()
  }

  fun onStart() {
    lifecycleCalls += "start"
  }

  fun onResume() {
    lifecycleCalls += "resume"
  }

  fun onPause() {
    lifecycleCalls += "pause"
  }

  fun onStop() {
    lifecycleCalls += "stop"
  }

  fun onDestroy() {
    lifecycleCalls += "destroy"
  }

  /** Holds no tile cache to free. */
  fun onLowMemory() {}

  fun getMapAsync(callback: OnMapReadyCallback) {
    if (map != null) answer(callback) else waiting += callback
  }

  private fun answer(callback: OnMapReadyCallback) {
    Handler(Looper.getMainLooper()).post {
      val map = map
      if (map != null && lifecycleCalls.last() != "destroy") callback.onMapReady(map)
    }
  }
}
