/*
 * Flattens geometry points into one interleaved float array for drawing as GL points, seven floats
 * per point: x, y, z followed by an RGBA color derived from confidence.
 */
package kr.co.sydavo.oriscene.fieldcapture

const val ARCORE_POINT_CLOUD_OVERLAY_COMPONENTS = 7
const val ARCORE_POINT_CLOUD_OVERLAY_PRIMITIVE = "GL_POINTS"

fun buildArCorePointCloudOverlayVertices(points: List<GeometryPoint>): FloatArray {
    if (points.isEmpty()) return FloatArray(0)
    val values = FloatArray(points.size * ARCORE_POINT_CLOUD_OVERLAY_COMPONENTS)
    points.forEachIndexed { index, point ->
        val offset = index * ARCORE_POINT_CLOUD_OVERLAY_COMPONENTS
        // Clamping keeps every color channel inside its intended range even when the stored
        // confidence lies outside 0..1.
        val confidence = point.confidence.coerceIn(0f, 1f)
        values[offset] = point.x
        values[offset + 1] = point.y
        values[offset + 2] = point.z
        // For confidence 1 the color is (0.2, 1.0, 1, 0.95); for confidence 0 it is (0.45, 0.85,
        // 1, 0.5), so weaker points are dimmer and more transparent.
        values[offset + 3] = 0.2f + (1f - confidence) * 0.25f
        values[offset + 4] = 0.85f + confidence * 0.15f
        values[offset + 5] = 1f
        values[offset + 6] = 0.5f + confidence * 0.45f
    }
    return values
}
