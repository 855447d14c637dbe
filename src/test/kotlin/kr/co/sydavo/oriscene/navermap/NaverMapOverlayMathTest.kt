/*
 * Tests for NaverMapOverlayMath: parsing points from JSON, dropping invalid coordinates, splitting
 * a track into two lines, choosing the camera target, smoothing the heading, and building the
 * heading wedge. The shared fixture is four points along longitude 127.
 */
package kr.co.sydavo.oriscene.navermap

import kr.co.sydavo.oriscene.navermap.NaverMapOverlayMath.CameraTarget
import kr.co.sydavo.oriscene.navermap.NaverMapOverlayMath.GeoPoint
import kr.co.sydavo.oriscene.navermap.NaverMapOverlayMath.TrackSplit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.log2

class NaverMapOverlayMathTest {
  private val m = NaverMapOverlayMath
  /**
   * Latitudes run from 37 to 40 at longitude 127, so the latitude span is 3°.
   */
  private val p = List(4) { GeoPoint(37.0 + it, 127.0) }

  @Test
  fun parsingGivesNoPointsForNullOrBadJson() {
    assertEquals(listOf(GeoPoint(37.5, 127.25)), m.parsePointsJson("""[{"latitude":37.5,"longitude":127.25}]"""))
    // Null, empty or malformed input, a bare object instead of an array, and an entry without
    // longitude all give an empty list.
    for (bad in listOf(null, "", "{not json", """{"latitude":1,"longitude":2}""", """[{"latitude":1}]"""))
      assertEquals(bad, emptyList<GeoPoint>(), m.parsePointsJson(bad))
  }

  @Test
  fun sanitizingDropsNonFiniteAndOutOfRangePoints() {
    // The ±90 and ±180 limits are inclusive, and the kept points stay in their input order.
    val kept = listOf(GeoPoint(90.0, -180.0), GeoPoint(-90.0, 180.0))
    val dropped = listOf(GeoPoint(Double.NaN, 0.0), GeoPoint(0.0, Double.POSITIVE_INFINITY),
      GeoPoint(90.5, 0.0), GeoPoint(0.0, -180.5))
    assertEquals(kept, m.sanitizePoints(dropped + kept))
  }

  @Test
  fun splittingJoinsTheLinesAtTheBoundary() {
    // The boundary point belongs to both parts: at index 2, p[1] ends the first part and starts
    // the second. An index of 0 gives an empty first part, and an index past the end leaves only
    // the last point in the second part.
    assertEquals(TrackSplit(emptyList(), p), m.splitTrack(p, 0))
    assertEquals(TrackSplit(p.take(2), p.drop(1)), m.splitTrack(p, 2))
    assertEquals(TrackSplit(p, p.takeLast(1)), m.splitTrack(p, 9))
  }

  @Test
  fun cameraFitsOnceThenOnlyCentres() {
    // With no points and the flag set, the camera uses the fixed default of (36.5, 128) at zoom 6.
    // With the flag clear, zoom is log2(360 / 3) ≈ 6.9, from the 3° span, centred on its midpoint
    // of 38.5. With the flag set, the zoom is null and the camera only centres.
    assertEquals(CameraTarget(GeoPoint(36.5, 128.0), 6.0), m.cameraFor(emptyList(), true))
    assertEquals(CameraTarget(GeoPoint(38.5, 127.0), log2(360.0 / 3.0)),
      m.cameraFor(p, false))
    assertEquals(CameraTarget(GeoPoint(38.5, 127.0), null), m.cameraFor(p, true))
    // A single point has no span, so the zoom is 18.
    assertEquals(18.0, m.cameraFor(p.take(1), false).zoom)
  }

  @Test
  fun headingSmoothsAlongTheShorterArc() {
    // Both headings move 7 of the 20° along the arc across north: 350 → 357 and 10 → 3. A missing
    // previous heading takes the new one normalised (−90 → 270), and a missing new heading keeps
    // the previous one.
    assertEquals(357.0, m.smoothHeadingDegrees(350.0, 10.0)!!, 1e-9)
    assertEquals(3.0, m.smoothHeadingDegrees(10.0, 350.0)!!, 1e-9)
    assertEquals(270.0, m.smoothHeadingDegrees(null, -90.0))
    assertEquals(42.0, m.smoothHeadingDegrees(42.0, null))
  }

  @Test
  fun wedgeOpensFromTheTipTowardsTheHeading() {
    val tip = GeoPoint(37.0, 127.0)
    val (t, left, right) = m.headingPolygon(tip, 90.0)
    // For a heading of 90 both far corners lie east of the tip, mirrored about its latitude.
    assertTrue(t == tip && left.longitude > 127.0 && right.longitude > 127.0)
    assertEquals(left.latitude - 37.0, 37.0 - right.latitude, 1e-12)
    val (_, l, r) = m.headingPolygon(tip, null)
    // With no heading, the left corner lies north-west of the tip and the right corner east of it.
    assertTrue(l.latitude > 37.0 && l.longitude < 127.0 && r.longitude > 127.0)
  }
}
