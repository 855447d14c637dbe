/*
 * Geometry helpers for world-space points. They map positions to integer voxel cells by floor
 * division and read xyz triples from packed float arrays, dropping non-finite points. They also
 * build unit triangle normals from a cross product, average and measure points, pack an undirected
 * vertex pair into one Long, and sort a direction into one of 32 angular bins.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * Floor rather than truncation keeps negative coordinates in their own cell: x = -0.01 with a 0.05
 * m voxel gives cell -1, not 0.
 */
fun worldVoxelKey(
    position: WorldPoint3,
    voxelSizeMeters: Float,
): WorldVoxelKey {
    require(voxelSizeMeters > 0.0f)
    return WorldVoxelKey(
        x = floor(position.x / voxelSizeMeters).toInt(),
        y = floor(position.y / voxelSizeMeters).toInt(),
        z = floor(position.z / voxelSizeMeters).toInt(),
    )
}

internal fun point(
    positions: FloatArray,
    index: Int,
): WorldPoint3? {
    // Positions are packed as consecutive xyz triples, so index 2 reads offsets 6..8; an index
    // past the array throws instead of returning null.
    val offset = index * 3
    val point =
        WorldPoint3(
            positions[offset],
            positions[offset + 1],
            positions[offset + 2],
        )
    return point.takeIf { it.isFinite() }
}

internal fun triangleNormal(
    first: WorldPoint3,
    second: WorldPoint3,
    third: WorldPoint3,
): WorldPoint3? {
    val abX = second.x - first.x
    val abY = second.y - first.y
    val abZ = second.z - first.z
    val acX = third.x - first.x
    val acY = third.y - first.y
    val acZ = third.z - first.z
    // The cross product of AB and AC is normalized, so collinear or repeated vertices give null
    // rather than a zero normal.
    return normalized(WorldPoint3(
        abY * acZ - abZ * acY,
        abZ * acX - abX * acZ,
        abX * acY - abY * acX,
    ))
}

internal fun normalized(p: WorldPoint3): WorldPoint3? {
    val length = sqrt(p.x * p.x + p.y * p.y + p.z * p.z)
    // This check rejects zero, tiny, NaN and infinite lengths, so callers never divide by a
    // degenerate magnitude.
    return if (length.isFinite() && length > 1.0e-8f) {
        WorldPoint3(p.x / length, p.y / length, p.z / length)
    } else {
        null
    }
}

internal fun averagePoint(points: List<WorldPoint3>): WorldPoint3 {
    require(points.isNotEmpty())
    // Sums are taken in Double before dividing, which limits float rounding over many points.
    return WorldPoint3(
        x = points.sumOf { it.x.toDouble() }.toFloat() / points.size,
        y = points.sumOf { it.y.toDouble() }.toFloat() / points.size,
        z = points.sumOf { it.z.toDouble() }.toFloat() / points.size,
    )
}

internal fun distance(
    first: WorldPoint3,
    second: WorldPoint3,
): Float {
    val x = first.x - second.x
    val y = first.y - second.y
    val z = first.z - second.z
    return sqrt(x * x + y * y + z * z)
}

internal fun dot(
    first: WorldPoint3,
    second: WorldPoint3,
): Float = first.x * second.x + first.y * second.y + first.z * second.z

internal fun edgeKey(
    first: Int,
    second: Int,
): Long {
    val lower = minOf(first, second)
    val higher = maxOf(first, second)
    // Ordering the pair makes the key independent of direction, so edgeKey(3, 7) == edgeKey(7, 3);
    // the mask stops a negative higher value from sign-extending over the upper 32 bits.
    return (lower.toLong() shl 32) or (higher.toLong() and 0xffff_ffffL)
}

internal fun directionBin(direction: WorldPoint3): Int {
    var azimuth = atan2(direction.y, direction.x)
    // This shifts atan2's (-π, π] range into [0, 2π).
    if (azimuth < 0.0f) {
        azimuth += 2.0f * Math.PI.toFloat()
    }
    val azimuthBin =
        floor(azimuth / (2.0f * Math.PI.toFloat()) * 8.0f)
            .toInt()
            .coerceIn(0, 7)
    val elevation =
        atan2(
            direction.z,
            sqrt(direction.x * direction.x + direction.y * direction.y),
        )
    // Elevation in [-π/2, π/2] is split into four 45° bands; straight up computes 4 and is clamped
    // to 3.
    val elevationBin =
        floor((elevation + Math.PI.toFloat() / 2.0f) / Math.PI.toFloat() * 4.0f)
            .toInt()
            .coerceIn(0, 3)
    // Results run 0..31; for (0, 1, 0), azimuth π/2 gives bin 2 and elevation 0 gives band 2, so
    // the result is 2*8+2 = 18.
    return elevationBin * 8 + azimuthBin
}
