/*
 * Starts MainActivity under Robolectric, takes its ReactHost and records every event that host
 * emits, then drives the map module only through host calls: a module function, view creation and
 * props by name. mapWith sets a client id, creates the view and applies the props, idling the main
 * looper so queued work runs. It then idles again after asking for the map, so the test reads the
 * map only after its callback has had its turn.
 */
package kr.co.sydavo.oriscene.navermap

import android.os.Looper
import android.view.ViewGroup
import com.facebook.react.ReactHost
import com.naver.maps.geometry.LatLng
import com.naver.maps.map.MapView
import com.naver.maps.map.NaverMap
import com.naver.maps.map.overlay.PolygonOverlay
import com.naver.maps.map.overlay.PolylineOverlay
import kr.co.sydavo.oriscene.MainActivity
import kr.co.sydavo.oriscene.MainApplication
import kr.co.sydavo.oriscene.setNaverClientId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrisceneNaverMapModuleTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val host: ReactHost = (activity.application as MainApplication).reactHost
  /**
   * Registered while the test object is built, so the onMapReady sent during mapWith is caught;
   * the track test expects it to be the only event.
   */
  private val events = mutableListOf<ReactHost.Event>().also { seen -> host.listeners += { seen += it } }

  private fun info() = host.call("OrisceneNaverMap", "getNativeMapInfo").await() as Map<*, *>

  /** A map view with the given props, after the map has answered; its MapView and map. */
  private fun mapWith(vararg props: Pair<String, Any?>): Triple<ViewGroup, MapView, NaverMap> {
    setNaverClientId(activity, "test-id")
    val view = host.createView("OrisceneNaverMap") as ViewGroup
    props.forEach { (name, value) -> host.setProp(view, name, value) }
    shadowOf(Looper.getMainLooper()).idle()
    val mapView = view.getChildAt(0) as MapView
    // Set only when the getMapAsync callback runs; if the second idle did not deliver it, reading
    // map throws UninitializedPropertyAccessException.
    lateinit var map: NaverMap
    mapView.getMapAsync { map = it }
    shadowOf(Looper.getMainLooper()).idle()
    return Triple(view, mapView, map)
  }

  @Test
  fun mapInfoTellsWhetherTheManifestHoldsAClientId() {
    // A whitespace-only id must count as not configured, the same as a missing one.
    setNaverClientId(activity, "  ")
    assertEquals(mapOf("available" to true, "hybridSupported" to true, "clientIdConfigured" to false), info())
    setNaverClientId(activity, "test-id")
    assertEquals(true, info()["clientIdConfigured"])
  }

  @Test
  fun trackIsDrawnAsThePropsSay() {
    // The second point has latitude 200, out of range, and the expected coordinates leave it out,
    // so three points a, b, c remain.
    val track = """[{"latitude":37.0,"longitude":127.0},{"latitude":200.0,"longitude":127.0},
      {"latitude":37.001,"longitude":127.001},{"latitude":37.002,"longitude":127.0}]"""
    val (view, _, map) = mapWith("pointsJson" to track, "completedCount" to 2, "headingDegrees" to 90.0,
      "needsRecapture" to true, "trackUncertain" to false)

    assertEquals(listOf(ReactHost.Event(view, "onMapReady", mapOf("hybrid" to true, "clientIdConfigured" to true))),
      events)
    // Destructuring takes the first two polylines in overlay order: the completed part first, then
    // the active part.
    val (completed, active) = map.overlays.filterIsInstance<PolylineOverlay>()
    val (a, b, c) = listOf(LatLng(37.0, 127.0), LatLng(37.001, 127.001), LatLng(37.002, 127.0))
    // With completedCount 2, the completed line is a to b and the active line starts again at b,
    // so the two join.
    assertEquals(listOf(a, b) to listOf(b, c), completed.coords to active.coords)
    assertEquals(listOf(0xFF27C77D.toInt(), 0xFF38A9FF.toInt()), listOf(completed.color, active.color))
    // The completed line is solid (no pattern) and the active line is dashed 8 on, 4 off.
    assertEquals(listOf<Int>() to listOf(8, 4), completed.pattern to active.pattern)
    val wedge = map.overlays.filterIsInstance<PolygonOverlay>().single().coords
    // Heading 90 degrees points east, so the wedge starts at the last point c and its next vertex
    // has a larger longitude.
    assertTrue(wedge.size >= 3 && wedge[0] == c && wedge[1].longitude > c.longitude)
    val target = map.cameraPosition.target
    // The camera target is the middle of the points' bounds: (37.0 + 37.002) / 2 = 37.001 and
    // (127.0 + 127.001) / 2 = 127.0005.
    assertEquals(37.001, target.latitude, 1e-9)
    assertEquals(127.0005, target.longitude, 1e-9)
  }

  @Test
  fun mapPausesResumesAndIsDestroyedWithTheActivity() {
    val (view, mapView, map) = mapWith("pointsJson" to """[{"latitude":37.0,"longitude":127.0}]""")
    host.onHostPause(activity)
    host.onHostResume(activity)
    host.onHostDestroy(activity)
    // Setup gives create, start, resume; each host pause adds pause and stop; resume adds start
    // and resume; destroy ends with pause, stop, destroy.
    assertEquals(listOf("create", "start", "resume", "pause", "stop", "start", "resume", "pause", "stop", "destroy"),
      mapView.lifecycleCalls)
    assertEquals(0 to 0, map.overlays.size to view.childCount)
  }
}
