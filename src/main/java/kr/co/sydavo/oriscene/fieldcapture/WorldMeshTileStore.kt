/*
 * Stores world-mesh tiles as binary files under filesDir/world-mesh/<session>/epoch-NNN, and reads
 * them back with integrity checks. writeTile validates a payload, encodes it with encodeTileBytes,
 * decodes it again with validateTileBytes, writes it to a temp file, keeps the old file as .prev
 * and renames the temp file into place. readTile decodes the primary file, then falls back to
 * .prev and, for epoch 0 only, to a tile stored directly under the session root. listTileCoords
 * finds tiles by parsing file names. loadNearbyOrAll loads either every listed tile or only those
 * in a cube around a position.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.CRC32
import kotlin.math.floor

/**
 * Stateless: every call takes filesDir and sessionId and works only through the file system, so no
 * setup or call order is needed.
 */
object WorldMeshTileStore {
  const val ROOT_DIRECTORY = "world-mesh"
  /**
   * The writer always emits version 3. Version 2 adds only the CRC32 trailer. Version 1 has no
   * trailer. Only version 3 carries the extended vertex and triangle fields, because decoding
   * reads them when version >= FORMAT_VERSION.
   */
  const val FORMAT_VERSION = 3
  private const val CRC_FORMAT_VERSION = 2
  private const val LEGACY_FORMAT_VERSION = 1
  /**
   * Written as the first big-endian int of every tile and checked before anything else is decoded.
   */
  private const val MAGIC = 0x4F574D54

  /** Hard safety ceilings for tile payloads. */
  const val HARD_MAX_VERTICES = 250000
  /**
   * Both writeTile and decodeTileBytes enforce these ceilings, so a corrupt count can never size
   * an ArrayList beyond them.
   */
  const val HARD_MAX_TRIANGLES = 500000
  const val DEFAULT_TILE_SIZE_METERS = 8f

  /**
   * The session id is sanitized before use, so any string maps to a single directory name directly
   * under world-mesh.
   */
  fun sessionRoot(
    filesDir: File,
    sessionId: String,
  ): File = File(File(filesDir, ROOT_DIRECTORY), sanitizeSessionId(sessionId))

  /** Per-epoch directory under the session root. */
  fun epochDir(
    filesDir: File,
    sessionId: String,
    epoch: Int,
  ): File = File(sessionRoot(filesDir, sessionId), "epoch-${epoch.toString().padStart(3, '0')}")

  /**
   * Epoch 0 is the default, and it is the only epoch that has a legacy fallback in listTileCoords
   * and readTile.
   */
  fun tileFile(
    filesDir: File,
    sessionId: String,
    coord: WorldMeshTileCoord,
    epoch: Int = 0,
  ): File = File(epochDir(filesDir, sessionId, epoch), coord.fileName())

  /**
   * Floor division keeps negative positions in their own tiles. With size 8, x = -0.1 gives
   * floor(-0.0125) = -1, x = 7.9 gives 0, and x = 8 gives 1.
   */
  fun tileCoord(
    x: Float,
    y: Float,
    z: Float,
    tileSizeMeters: Float,
  ): WorldMeshTileCoord {
    // A zero or negative tile size becomes 0.5 m, which keeps the divisor positive.
    val size = tileSizeMeters.coerceAtLeast(0.5f)
    return WorldMeshTileCoord(
      x = floor(x / size).toInt(),
      y = floor(y / size).toInt(),
      z = floor(z / size).toInt(),
    )
  }

  /**
   * Returns the (2r+1)^3 cube around center, for example 27 coords for radius 1. A negative radius
   * becomes 0 and yields only center. Iteration order runs dx, then dy, then dz, from low to high.
   */
  fun nearbyCoords(
    center: WorldMeshTileCoord,
    radiusTiles: Int,
  ): Set<WorldMeshTileCoord> {
    val radius = radiusTiles.coerceAtLeast(0)
    val out = LinkedHashSet<WorldMeshTileCoord>((radius * 2 + 1) * (radius * 2 + 1) * (radius * 2 + 1))
    for (dx in -radius..radius) {
      for (dy in -radius..radius) {
        for (dz in -radius..radius) {
          out.add(WorldMeshTileCoord(center.x + dx, center.y + dy, center.z + dz))
        }
      }
    }
    return out
  }

  /**
   * East, up and north map to tile x, y and z in that order. The doubles are narrowed to Float
   * before flooring.
   */
  fun coarseTileFromMeterOffset(
    eastMeters: Double,
    upMeters: Double,
    northMeters: Double,
    tileSizeMeters: Float = DEFAULT_TILE_SIZE_METERS,
  ): WorldMeshTileCoord = tileCoord(eastMeters.toFloat(), upMeters.toFloat(), northMeters.toFloat(), tileSizeMeters)

  /**
   * The legacy session-root listing is consulted only for epoch 0, and only when the epoch
   * directory holds no parsable tile names or does not exist.
   */
  fun listTileCoords(
    filesDir: File,
    sessionId: String,
    epoch: Int = 0,
  ): List<WorldMeshTileCoord> {
    val fromEpoch = listCoordsIn(epochDir(filesDir, sessionId, epoch))
    if (fromEpoch.isEmpty() && epoch == 0) {
      // Legacy: tiles stored directly under session root.
      return listCoordsIn(sessionRoot(filesDir, sessionId))
    }
    return fromEpoch
  }

  /**
   * Throws IllegalArgumentException for an invalid payload and IOException for file failures. The
   * returned file is the final tile path, never the temp file.
   */
  @Throws(IOException::class)
  fun writeTile(
    filesDir: File,
    sessionId: String,
    payload: WorldMeshTilePayload,
    epoch: Int = 0,
  ): File {
    // These checks match those in decodeTileBytes, so a payload that passes here is one the reader
    // will accept.
    require(payload.voxelSizeMeters.isFinite() && payload.voxelSizeMeters > 0f) { "voxelSizeMeters must be finite and positive" }
    require(payload.vertices.size <= HARD_MAX_VERTICES) { "vertexCount ${payload.vertices.size} exceeds HARD_MAX_VERTICES" }
    require(payload.triangles.size <= HARD_MAX_TRIANGLES) { "triangleCount ${payload.triangles.size} exceeds HARD_MAX_TRIANGLES" }
    payload.vertices.forEach { vertex ->
      require(vertex.x.isFinite() && vertex.y.isFinite() && vertex.z.isFinite()) { "Non-finite vertex in ${payload.coord.fileName()}" }
      require(vertex.observations in 0..1_000_000) { "observations out of range in ${payload.coord.fileName()}" }
    }
    // The mkdirs result is ignored. If the directory cannot be created, FileOutputStream fails
    // with an IOException.
    val dir = epochDir(filesDir, sessionId, epoch).apply { mkdirs() }
    val finalFile = File(dir, payload.coord.fileName())
    val temp = File(dir, "${payload.coord.fileName()}.tmp")
    // Encoding and a full decode round trip happen before anything touches disk, so a bad payload
    // leaves existing files unchanged.
    val bytes = encodeTileBytes(payload)
    validateTileBytes(bytes, payload.coord)
    FileOutputStream(temp).use { fos ->
      fos.write(bytes)
      // A failed fsync is ignored. The bytes have still been written to the temp file.
      runCatching { fos.fd.sync() }
    }
    // The current tile becomes .prev before the new one is moved in, so readTile has a fallback if
    // the new file turns out unreadable. A copy-then-delete covers a failed rename.
    val prev = File(dir, "${payload.coord.fileName()}.prev")
    if (finalFile.exists()) {
      if (prev.exists()) prev.delete()
      if (!finalFile.renameTo(prev)) {
        finalFile.copyTo(prev, overwrite = true)
        finalFile.delete()
      }
    }
    // The temp file is complete and synced before this step, so the final name only ever points at
    // a fully written tile.
    if (!temp.renameTo(finalFile)) {
      temp.copyTo(finalFile, overwrite = true)
      temp.delete()
    }
    return finalFile
  }

  /**
   * Never throws for bad data: it returns a payload or null. If a primary file exists but is
   * corrupt, only .prev is tried. The legacy root is checked only when no primary file exists and
   * epoch is 0.
   */
  fun readTile(
    filesDir: File,
    sessionId: String,
    coord: WorldMeshTileCoord,
    epoch: Int = 0,
  ): WorldMeshTilePayload? {
    val primary = tileFile(filesDir, sessionId, coord, epoch)
    val backup = File(primary.parentFile, "${coord.fileName()}.prev")
    if (primary.isFile) {
      try {
        return readTileFile(primary)
      } catch (error: Exception) {
        // Logging is wrapped so that a throwing Log call, such as in a JVM test without Android,
        // cannot replace the fallback result.
        runCatching {
          Log.w("ORISCENE_MESH", "ORISCENE_MESH action=TILE_PRIMARY_INVALID file=${primary.name} error=${error.message}")
        }
        if (backup.isFile) {
          return try {
            val recovered = readTileFile(backup)
            runCatching { Log.w("ORISCENE_MESH", "ORISCENE_MESH action=TILE_PREV_RECOVERED file=${backup.name}") }
            recovered
          } catch (prevError: Exception) {
            runCatching {
              Log.e("ORISCENE_MESH", "ORISCENE_MESH action=TILE_ALL_INVALID file=${primary.name} prevError=${prevError.message}")
            }
            null
          }
        }
        runCatching { Log.e("ORISCENE_MESH", "ORISCENE_MESH action=TILE_ALL_INVALID file=${primary.name} note=no_prev") }
        return null
      }
    }
    // Tiles under the session root predate epoch directories, so only epoch 0 looks there.
    if (epoch != 0) return null
    val legacy = File(sessionRoot(filesDir, sessionId), coord.fileName())
    if (!legacy.isFile) return null
    return try {
      readTileFile(legacy)
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Throws EOFException for truncated data and IllegalArgumentException for any failed format
   * check.
   */
  @Throws(IOException::class)
  fun readTileFile(file: File): WorldMeshTilePayload = decodeTileBytes(file.readBytes(), file.name)

  /**
   * Payloads with no vertices and no triangles are skipped. The first failing write throws and
   * stops the loop, and tiles written before it stay on disk. Returns how many tiles were written.
   */
  @Throws(IOException::class)
  fun writeTiles(
    filesDir: File,
    sessionId: String,
    payloads: Collection<WorldMeshTilePayload>,
    epoch: Int = 0,
  ): Int {
    var written = 0
    payloads.forEach { payload ->
      if (payload.vertices.isEmpty() && payload.triangles.isEmpty()) return@forEach
      writeTile(filesDir, sessionId, payload, epoch)
      written += 1
    }
    return written
  }

  /**
   * Missing or unreadable tiles are dropped, and the result follows the order of coords.
   */
  fun loadTiles(
    filesDir: File,
    sessionId: String,
    coords: Collection<WorldMeshTileCoord>,
    epoch: Int = 0,
  ): List<WorldMeshTilePayload> = coords.mapNotNull { coord -> readTile(filesDir, sessionId, coord, epoch) }

  fun loadAllTiles(
    filesDir: File,
    sessionId: String,
    epoch: Int = 0,
  ): List<WorldMeshTilePayload> = loadTiles(filesDir, sessionId, listTileCoords(filesDir, sessionId, epoch), epoch)

  /**
   * Example: with 40 listed tiles, a center of (10, 0, -3), size 8 and radius 1, the center tile
   * is (1, 0, -1), and only listed tiles among its 27 neighbours load. If none of them exist, all
   * 40 load.
   */
  fun loadNearbyOrAll(
    filesDir: File,
    sessionId: String,
    centerX: Float?,
    centerY: Float?,
    centerZ: Float?,
    tileSizeMeters: Float = DEFAULT_TILE_SIZE_METERS,
    radiusTiles: Int = 1,
    smallSessionTileLimit: Int = 32,
    epoch: Int = 0,
  ): List<WorldMeshTilePayload> {
    val all = listTileCoords(filesDir, sessionId, epoch = epoch)
    if (all.isEmpty()) return emptyList()
    // Small sessions, a missing center component, and a NaN or infinite center all take the
    // load-everything path.
    if (all.size <= smallSessionTileLimit || centerX == null || centerY == null || centerZ == null ||
      (!centerX.isFinite() || !centerY.isFinite() || !centerZ.isFinite())
    ) {
      return loadTiles(filesDir, sessionId, all, epoch = epoch)
    }
    val center = tileCoord(centerX, centerY, centerZ, tileSizeMeters)
    val nearby = nearbyCoords(center, radiusTiles)
    val selected = all.filter { it in nearby }
    return loadTiles(filesDir, sessionId, if (selected.isEmpty()) all else selected, epoch = epoch)
  }

  /**
   * Only names that parse as tile_x_y_z.owmt count, so .tmp and .prev files are never listed.
   * Sorting by x, then y, then z makes the order independent of listFiles.
   */
  private fun listCoordsIn(root: File): List<WorldMeshTileCoord> {
    if (!root.isDirectory) return emptyList()
    return root
      .listFiles()
      .orEmpty()
      .mapNotNull { file -> parseTileFileName(file.name) }
      .sortedWith(compareBy({ it.x }, { it.y }, { it.z }))
  }

  /**
   * DataOutputStream writes big-endian. The header is 28 bytes, each vertex is 61 bytes, the
   * triangle count is 4 bytes, each triangle is 92 bytes and the CRC is 4 bytes, so an empty tile
   * is 36 bytes.
   */
  @Throws(IOException::class)
  private fun encodeTileBytes(payload: WorldMeshTilePayload): ByteArray {
    val body = ByteArrayOutputStream()
    DataOutputStream(body).use { out ->
      out.writeInt(MAGIC)
      out.writeInt(FORMAT_VERSION)
      out.writeInt(payload.coord.x)
      out.writeInt(payload.coord.y)
      out.writeInt(payload.coord.z)
      out.writeFloat(payload.voxelSizeMeters)
      out.writeInt(payload.vertices.size)
      payload.vertices.forEach { vertex ->
        out.writeInt(vertex.voxelX)
        out.writeInt(vertex.voxelY)
        out.writeInt(vertex.voxelZ)
        out.writeFloat(vertex.x)
        out.writeFloat(vertex.y)
        out.writeFloat(vertex.z)
        out.writeInt(vertex.observations)
        out.writeLong(vertex.lastSeenFrame)
        out.writeFloat(vertex.normalX)
        out.writeFloat(vertex.normalY)
        out.writeFloat(vertex.normalZ)
        out.writeBoolean(vertex.hasNormal)
        out.writeFloat(vertex.confidence)
        out.writeFloat(vertex.positionVariance)
        out.writeInt(stabilityCode(vertex.stability))
      }
      out.writeInt(payload.triangles.size)
      payload.triangles.forEach { triangle ->
        out.writeInt(triangle.aX)
        out.writeInt(triangle.aY)
        out.writeInt(triangle.aZ)
        out.writeInt(triangle.bX)
        out.writeInt(triangle.bY)
        out.writeInt(triangle.bZ)
        out.writeInt(triangle.cX)
        out.writeInt(triangle.cY)
        out.writeInt(triangle.cZ)
        out.writeLong(triangle.lastSeenFrame)
        out.writeInt(triangle.observations)
        out.writeFloat(triangle.normalX)
        out.writeFloat(triangle.normalY)
        out.writeFloat(triangle.normalZ)
        out.writeInt(stabilityCode(triangle.stability))
        out.writeInt(triangle.qualityEvidence.observationCount)
        out.writeInt(triangle.qualityEvidence.goodFocusObservations)
        out.writeInt(triangle.qualityEvidence.goodExposureObservations)
        out.writeInt(triangle.qualityEvidence.goodMotionObservations)
        out.writeInt(triangle.qualityEvidence.viewpointCount)
        out.writeFloat(triangle.qualityEvidence.depthConfidence)
        out.writeFloat(triangle.qualityEvidence.residualMeters)
      }
    }
    val payloadBytes = body.toByteArray()
    // The CRC covers every byte before it, including the magic and version.
    val crc = CRC32().apply { update(payloadBytes) }.value
    val withCrc = ByteArrayOutputStream(payloadBytes.size + 4)
    withCrc.write(payloadBytes)
    // toInt keeps the low 32 bits of the CRC value, and decodeTileBytes compares its own value the
    // same way.
    DataOutputStream(withCrc).use { it.writeInt(crc.toInt()) }
    return withCrc.toByteArray()
  }

  @Throws(IOException::class)
  private fun validateTileBytes(
    bytes: ByteArray,
    expectedCoord: WorldMeshTileCoord,
  ) {
    // The fileName argument is used only in error messages.
    val decoded = decodeTileBytes(bytes, expectedCoord.fileName())
    require(decoded.coord == expectedCoord) { "Tile coord mismatch after encode" }
  }

  @Throws(IOException::class)
  private fun decodeTileBytes(
    bytes: ByteArray,
    fileName: String,
  ): WorldMeshTilePayload {
    // 28 bytes covers the magic, version, three coord ints, voxel size and vertex count, so every
    // header read fits.
    require(bytes.size >= 28) { "World mesh tile too small: $fileName" }
    return DataInputStream(ByteArrayInputStream(bytes)).use { input ->
      require(input.readInt() == MAGIC) { "Invalid world mesh tile magic in $fileName" }
      val version = input.readInt()
      require(
        version == FORMAT_VERSION ||
          version == CRC_FORMAT_VERSION ||
          version == LEGACY_FORMAT_VERSION,
      ) { "Unsupported world mesh tile version $version in $fileName" }
      val coord = WorldMeshTileCoord(input.readInt(), input.readInt(), input.readInt())
      val voxelSize = input.readFloat()
      require(voxelSize.isFinite() && voxelSize > 0f) { "Non-finite voxelSize in $fileName" }
      val vertexCount = input.readInt()
      require(vertexCount >= 0) { "Negative vertex count in $fileName" }
      require(vertexCount <= HARD_MAX_VERTICES) { "vertexCount $vertexCount exceeds HARD_MAX in $fileName" }
      val vertices = ArrayList<WorldMeshTileVertex>(vertexCount)
      repeat(vertexCount) {
        // Version 1 and 2 vertex records are 36 bytes. Version 3 adds 25 more: three normal
        // floats, a boolean, confidence, variance and a stability int.
        val vertex =
          WorldMeshTileVertex(
            voxelX = input.readInt(),
            voxelY = input.readInt(),
            voxelZ = input.readInt(),
            x = input.readFloat(),
            y = input.readFloat(),
            z = input.readFloat(),
            observations = input.readInt(),
            lastSeenFrame = input.readLong(),
          ).let { base ->
            if (version >= FORMAT_VERSION) {
              // An unknown stability code throws, which makes the whole tile unreadable.
              base.copy(
                normalX = input.readFloat(),
                normalY = input.readFloat(),
                normalZ = input.readFloat(),
                hasNormal = input.readBoolean(),
                confidence = input.readFloat(),
                positionVariance = input.readFloat(),
                stability = stabilityFromCode(input.readInt()),
              )
            } else {
              // Older tiles carry no stability; derive it from the observation count.
              base.copy(stability = if (base.observations >= 3) MeshStabilityState.STABLE else MeshStabilityState.PROVISIONAL)
            }
          }
        // These range checks run on every version, so data that the writer would reject is
        // rejected on read too.
        require(vertex.x.isFinite() && vertex.y.isFinite() && vertex.z.isFinite()) { "Non-finite vertex in $fileName" }
        require(vertex.observations in 0..1_000_000) { "observations out of range in $fileName" }
        vertices += vertex
      }
      val triangleCount = input.readInt()
      require(triangleCount >= 0) { "Negative triangle count in $fileName" }
      require(triangleCount <= HARD_MAX_TRIANGLES) { "triangleCount $triangleCount exceeds HARD_MAX in $fileName" }
      val triangles = ArrayList<WorldMeshTileTriangle>(triangleCount)
      repeat(triangleCount) {
        // Version 1 and 2 triangle records are 44 bytes. Their other fields keep the constructor's
        // defaults.
        triangles +=
          WorldMeshTileTriangle(
            aX = input.readInt(),
            aY = input.readInt(),
            aZ = input.readInt(),
            bX = input.readInt(),
            bY = input.readInt(),
            bZ = input.readInt(),
            cX = input.readInt(),
            cY = input.readInt(),
            cZ = input.readInt(),
            lastSeenFrame = input.readLong(),
          ).let { base ->
            if (version >= FORMAT_VERSION) {
              base.copy(
                observations = input.readInt(),
                normalX = input.readFloat(),
                normalY = input.readFloat(),
                normalZ = input.readFloat(),
                stability = stabilityFromCode(input.readInt()),
                qualityEvidence =
                  TriangleQualityEvidence(
                    observationCount = input.readInt(),
                    goodFocusObservations = input.readInt(),
                    goodExposureObservations = input.readInt(),
                    goodMotionObservations = input.readInt(),
                    viewpointCount = input.readInt(),
                    depthConfidence = input.readFloat(),
                    residualMeters = input.readFloat(),
                  ),
              )
            } else {
              base
            }
          }
      }
      // The CRC is computed over all bytes except the last four. The available check that follows
      // confirms the trailer was exactly those four bytes. Truncated input fails earlier with
      // EOFException.
      if (version >= CRC_FORMAT_VERSION) {
        val bodyLen = bytes.size - 4
        require(bodyLen > 0) { "Missing CRC32 in $fileName" }
        val crc = CRC32().apply { update(bytes, 0, bodyLen) }.value.toInt()
        val stored = input.readInt()
        require(crc == stored) { "CRC32 mismatch in $fileName" }
        require(input.available() == 0) { "Trailing bytes after CRC in $fileName" }
      } else {
        // Version 1 tiles must end right after the last triangle.
        require(input.available() == 0) { "Trailing bytes in legacy tile $fileName" }
      }
      WorldMeshTilePayload(
        coord = coord,
        voxelSizeMeters = voxelSize,
        vertices = vertices,
        triangles = triangles,
      )
    }
  }

  /**
   * Example: "tile_3_-2_0.owmt" gives (3, -2, 0). "tile_1_2.owmt" or a non-numeric part gives
   * null.
   */
  private fun parseTileFileName(name: String): WorldMeshTileCoord? {
    if (!name.startsWith("tile_") || !name.endsWith(".owmt")) return null
    val parts = name.removePrefix("tile_").removeSuffix(".owmt").split('_')
    if (parts.size != 3) return null
    return WorldMeshTileCoord(
      x = parts[0].toIntOrNull() ?: return null,
      y = parts[1].toIntOrNull() ?: return null,
      z = parts[2].toIntOrNull() ?: return null,
    )
  }

  /**
   * Every character other than a letter, digit, '-' or '_' becomes '_'. For example, "a/b c"
   * becomes "a_b_c", so ids that differ only in such characters share a directory. An empty or
   * blank result becomes "session".
   */
  private fun sanitizeSessionId(sessionId: String): String =
    sessionId
      .map { ch -> if (ch.isLetterOrDigit() || ch == '-' || ch == '_') ch else '_' }
      .joinToString("")
      .ifBlank { "session" }

  /**
   * These numbers are stored in tile files, so they must stay paired with stabilityFromCode.
   */
  private fun stabilityCode(stability: MeshStabilityState): Int =
    when (stability) {
      MeshStabilityState.PROVISIONAL -> 0
      MeshStabilityState.STABLE -> 1
      MeshStabilityState.RECONSTRUCTION_ELIGIBLE -> 2
    }

  private fun stabilityFromCode(code: Int): MeshStabilityState =
    when (code) {
      0 -> MeshStabilityState.PROVISIONAL
      1 -> MeshStabilityState.STABLE
      2 -> MeshStabilityState.RECONSTRUCTION_ELIGIBLE
      else -> throw IllegalArgumentException("Invalid mesh stability code: $code")
    }

}
