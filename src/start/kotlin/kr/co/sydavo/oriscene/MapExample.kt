// The capture map's part of the start, as the JavaScript screen would do it: map info with and without
// a client id, a map view with a track, its events and what the map then holds, a bad track, and the
// activity going to the background, the foreground and away.
package kr.co.sydavo.oriscene

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import com.facebook.react.ReactHost
import com.naver.maps.map.MapView
import com.naver.maps.map.NaverMap
import com.naver.maps.map.overlay.PolygonOverlay
import com.naver.maps.map.overlay.PolylineOverlay
import kr.co.sydavo.oriscene.navermap.OrisceneNaverMapModule
import kr.co.sydavo.oriscene.navermap.OrisceneNaverMapView
import org.robolectric.Shadows.shadowOf

/** Sets the manifest's client id meta-data as the build would from the Maven property naver.client.id. */
fun setNaverClientId(context: Context, id: String) {
  // Robolectric keeps this package info mutable, so meta-data set here is what later reads of the
  // app's ApplicationInfo return. The !! assumes Robolectric has filled in applicationInfo for the
  // app's own package.
  val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!
  // Any existing bundle is reused so its other entries stay. An empty id replaces a set one; it
  // does not remove the key.
  info.metaData = (info.metaData ?: Bundle()).apply { putString(OrisceneNaverMapModule.CLIENT_ID_META, id) }
}

/**
 * Runs in order on one host. Map info and a map view are tried first with an empty client id, then
 * with one set. A map view is then given a track and its props, and the map's state is printed
 * before and after a bad track. Last, the host is taken through pause, resume and destroy.
 */
fun mapExample(host: ReactHost, activity: MainActivity) {
  // Only events sent by a map view are printed; other modules' events on the same host are
  // ignored.
  host.listeners += { e -> if (e.source is OrisceneNaverMapView) println("== map event ${e.name}: ${e.payload}") }
  setNaverClientId(activity, "")
  println("== getNativeMapInfo, no client id: ${host.call("OrisceneNaverMap", "getNativeMapInfo").await()}")
  // The cast is needed to read childCount, which shows whether a map view was added inside the
  // component.
  val bare = host.createView("OrisceneNaverMap") as ViewGroup
  println("== map view, no client id: ${bare.childCount} map views (its client-id-missing error goes out while" +
    " the view is built, before the host binds its events, so no onMapError arrives)")
  // The view is dropped before the id is set, so the next view is built with the id present.
  host.destroyView(bare)
  setNaverClientId(activity, "start-client-id")
  println("== getNativeMapInfo, client id set: ${host.call("OrisceneNaverMap", "getNativeMapInfo").await()}")

  val view = host.createView("OrisceneNaverMap") as ViewGroup
  // Four points become a JSON array of latitude and longitude objects; the first is
  // {"latitude":37.5665,"longitude":126.978}, since Kotlin prints the Double without the trailing
  // zero.
  val track = listOf(37.5665 to 126.9780, 37.5670 to 126.9790, 37.5678 to 126.9801, 37.5690 to 126.9805)
    .joinToString(",", "[", "]") { """{"latitude":${it.first},"longitude":${it.second}}""" }
  val props = mapOf("pointsJson" to track, "completedCount" to 2, "headingDegrees" to 45.0,
    "needsRecapture" to true, "trackUncertain" to true, "interactive" to true)
  // Each prop goes through the host one at a time, in the map's insertion order.
  props.forEach { (name, value) -> host.setProp(view, name, value) }
  println("== map view created, props set: $props")
  // Runs whatever the view and its props queued on the main looper before the map view is read.
  shadowOf(Looper.getMainLooper()).idle()
  // The cast assumes the component's first child is the MapView and fails otherwise.
  val mapView = view.getChildAt(0) as MapView
  mapView.getMapAsync { printMap(it) }
  // The getMapAsync callback can be delivered through the main looper, so it is idled here to
  // print the map before the next step.
  shadowOf(Looper.getMainLooper()).idle()

  host.setProp(view, "pointsJson", "{not json")
  println("== bad pointsJson set")
  // The map is printed again to show which overlays remain after the unparseable track.
  mapView.getMapAsync { printMap(it) }
  shadowOf(Looper.getMainLooper()).idle()

  host.onHostPause(activity)
  // lifecycleCalls lists the calls the MapView has received, so each print shows what the host's
  // pause, resume and destroy passed on.
  println("== activity in background: map view lifecycle ${mapView.lifecycleCalls}")
  host.onHostResume(activity)
  println("== activity in foreground: map view lifecycle ${mapView.lifecycleCalls}")
  host.onHostDestroy(activity)
  // childCount after destroy shows whether the MapView was taken out of the component.
  println("== activity destroyed: map view lifecycle ${mapView.lifecycleCalls}, views left ${view.childCount}")
}

/**
 * Prints the map type, camera, the four gesture flags, and one line for each polyline or polygon
 * overlay. Overlays of other types match no branch of the when and are skipped.
 */
private fun printMap(map: NaverMap) {
  val ui = map.uiSettings
  println("== map: type ${map.mapType}, camera ${map.cameraPosition}, gestures scroll ${ui.isScrollGesturesEnabled}" +
    " zoom ${ui.isZoomGesturesEnabled} rotate ${ui.isRotateGesturesEnabled} tilt ${ui.isTiltGesturesEnabled}")
  map.overlays.forEach { o ->
    when (o) {
      is PolylineOverlay -> println("   polyline z${o.zIndex} colour ${hex(o.color)} width ${o.width}" +
        " pattern ${o.pattern} coords ${o.coords}")
      is PolygonOverlay -> println("   wedge z${o.zIndex} colour ${hex(o.color)} outline ${hex(o.outlineColor)}" +
        " coords ${o.coords}")
    }
  }
}

/**
 * Masks off the alpha byte and zero-pads to six digits: 0xFF0000FF prints as #0000FF.
 */
private fun hex(color: Int) = "#%06X".format(color and 0xFFFFFF)
