/*
 * The capture map's geometry: the track as JavaScript sends it, the points that can be drawn, the
 * completed and active parts of the track, the camera, the smoothed heading and the heading wedge.
 */
package kr.co.sydavo.oriscene.navermap

import org.json.JSONArray
import org.json.JSONException
import kotlin.math.cos
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.sin

object NaverMapOverlayMath {
  data class GeoPoint(val latitude: Double, val longitude: Double)

  data class TrackSplit(val completed: List<GeoPoint>, val active: List<GeoPoint>)

  /** zoom is null when only the centre should move. */
  data class CameraTarget(val center: GeoPoint, val zoom: Double?)

  val DEFAULT_CENTER = GeoPoint(36.5, 128.0)
  const val DEFAULT_ZOOM = 6.0
  private const val MAX_FIT_ZOOM = 18.0
  // Share of the turn towards a new heading taken at each update.
  private const val HEADING_SMOOTHING = 0.35
  private const val WEDGE_LENGTH_METERS = 12.0
  private const val WEDGE_HALF_ANGLE_DEGREES = 25.0
  private const val METERS_PER_DEGREE_LATITUDE = 111_320.0

  /** A JSON array of {"latitude": ..., "longitude": ...} objects; null or anything else gives no points. */
  fun parsePointsJson(raw: String?): List<GeoPoint> {
    if (raw == null) return emptyList()
    return try {
      val array = JSONArray(raw)
      List(array.length()) { i ->
        val point = array.getJSONObject(i)
        GeoPoint(point.getDouble("latitude"), point.getDouble("longitude"))
      }
    } catch (_: JSONException) {
      emptyList()
    }
  }

  /** Keeps the points on the globe; NaN and infinite coordinates fall outside the ranges too. */
  fun sanitizePoints(points: List<GeoPoint>): List<GeoPoint> =
    points.filter { it.latitude in -90.0..90.0 && it.longitude in -180.0..180.0 }

  /** The first completedCount points, and the rest starting again at the last completed point so the lines meet. */
  fun splitTrack(points: List<GeoPoint>, completedCount: Int): TrackSplit {
    val count = completedCount.coerceIn(0, points.size)
    return TrackSplit(points.take(count), points.drop(max(count - 1, 0)))
  }

  /**
   * The default camera for no points; else the centre of the track's bounds, with the zoom at which the
   * bounds' larger side fills one 256-px tile (360 degrees at zoom 0, half as many at each step) unless
   * the zoom was applied already.
   */
  fun cameraFor(points: List<GeoPoint>, zoomApplied: Boolean): CameraTarget {
    if (points.isEmpty()) return CameraTarget(DEFAULT_CENTER, DEFAULT_ZOOM)
    val south = points.minOf { it.latitude }
    val north = points.maxOf { it.latitude }
    val west = points.minOf { it.longitude }
    val east = points.maxOf { it.longitude }
    val center = GeoPoint((south + north) / 2, (west + east) / 2)
    if (zoomApplied) return CameraTarget(center, null)
    return CameraTarget(center, log2(360.0 / max(north - south, east - west)).coerceAtMost(MAX_FIT_ZOOM))
  }

  /** Turns part of the way from previous to next along the shorter arc, so 350 to 10 passes through 0. */
  fun smoothHeadingDegrees(previous: Double?, next: Double?): Double? {
    if (next == null) return previous
    if (previous == null) return normalizeDegrees(next)
    val turn = normalizeDegrees(next - previous + 180.0) - 180.0
    return normalizeDegrees(previous + turn * HEADING_SMOOTHING)
  }

  /** A wedge opening from the tip towards the heading (north when it is unknown): the tip and two far corners. */
  fun headingPolygon(tip: GeoPoint, headingDegrees: Double?): List<GeoPoint> {
    val heading = headingDegrees ?: 0.0
    return listOf(
      tip,
      offset(tip, heading - WEDGE_HALF_ANGLE_DEGREES),
      offset(tip, heading + WEDGE_HALF_ANGLE_DEGREES),
    )
  }

  private fun offset(from: GeoPoint, bearingDegrees: Double): GeoPoint {
    val bearing = Math.toRadians(bearingDegrees)
    val metersPerDegreeLongitude = METERS_PER_DEGREE_LATITUDE * cos(Math.toRadians(from.latitude))
    return GeoPoint(
      from.latitude + WEDGE_LENGTH_METERS * cos(bearing) / METERS_PER_DEGREE_LATITUDE,
      from.longitude + WEDGE_LENGTH_METERS * sin(bearing) / metersPerDegreeLongitude,
    )
  }

  private fun normalizeDegrees(degrees: Double): Double = (degrees % 360.0 + 360.0) % 360.0
}
