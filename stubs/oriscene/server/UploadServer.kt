// Stand-in for the ORISCENE upload server (token refresh, chunked uploads, session finalize), which can't
// be had here: a small working server on 127.0.0.1 at a port the system picks. It keeps what it is sent
// in memory, checks bearer tokens, rotates them on refresh, checks each chunk's Content-SHA256, computes
// actualSha256 from the bytes it stored, and answers errors as {"error":{"code","message"}}.
package oriscene.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves an in-memory upload API on a loopback port: every request runs under the same lock as the
 * synchronized methods, is logged in requests, and is routed by method and path segments, with any
 * Failure turned into its status and an error JSON. Except for the token refresh POST, every
 * request needs an unexpired bearer token from issueTokens; a refresh token works once and is
 * traded for a new pair. Uploads are created per session under an Idempotency-Key, so a repeated
 * key returns the existing upload. Each chunk must have the expected size and SHA-256 hex;
 * complete hashes the joined chunks once none are missing, and finalize marks the session uploaded
 * only when it has uploads and all are completed.
 */
class UploadServer(private val maxChunkBytes: Long = 1L shl 20, private val maxFileBytes: Long = 1L shl 30) {
  class Upload(
    val id: String, val sessionId: String, val fileName: String, val fileRole: String, val sizeBytes: Long,
    val sha256: String, val chunkSizeBytes: Long, val totalChunks: Int, val meta: JSONObject,
  ) {
    val chunks = sortedMapOf<Int, ByteArray>()
    var actualSha256: String? = null
    val bytes: ByteArray get() = chunks.values.fold(ByteArray(0)) { all, chunk -> all + chunk }
  }

  private class Session(val id: String) {
    val uploadsByKey = linkedMapOf<String, Upload>()
    var finalizeBody: JSONObject? = null
    var status = "created"
  }

  private val sessions = mutableMapOf<String, Session>()
  private val uploads = mutableMapOf<String, Upload>()
  private val accessTokens = mutableMapOf<String, Long>()
  private val refreshTokens = mutableSetOf<String>()
  /** Every request as "METHOD path", in order. */
  val requests = mutableListOf<String>()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

  val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
    server.start()
  }

  fun stop() = server.stop(0)

  /** Signs a user in: a fresh access token valid for `expiresInSeconds` and a refresh token. */
  @Synchronized
  fun issueTokens(expiresInSeconds: Long = 3600): JSONObject {
    val access = "at-" + UUID.randomUUID()
    val refresh = "rt-" + UUID.randomUUID()
    accessTokens[access] = System.currentTimeMillis() + expiresInSeconds * 1000
    refreshTokens += refresh
    return JSONObject().put("accessToken", access).put("refreshToken", refresh).put("expiresIn", expiresInSeconds)
  }

  @Synchronized
  fun createSession(): String = ("s-" + UUID.randomUUID()).also { sessions[it] = Session(it) }

  /** The uploads of a session, by file role. */
  @Synchronized
  fun uploadsOf(sessionId: String): Map<String, Upload> =
    sessions.getValue(sessionId).uploadsByKey.values.associateBy { it.fileRole }

  @Synchronized
  fun sessionStatus(sessionId: String): String = sessions.getValue(sessionId).status

  private class Failure(val status: Int, val code: String, message: String) : Exception(message)

  private fun handle(exchange: HttpExchange) {
    val method = exchange.requestMethod
    val path = exchange.requestURI.path
    requests += "$method $path"
    val body = exchange.requestBody.readBytes()
    val (status, answer) = try {
      200 to route(method, path.trim('/').split('/'), exchange, body)
    } catch (failure: Failure) {
      failure.status to JSONObject().put("error", JSONObject().put("code", failure.code).put("message", failure.message))
    }
    val bytes = answer.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  private fun route(method: String, parts: List<String>, exchange: HttpExchange, body: ByteArray): JSONObject {
    if (method == "POST" && parts == listOf("api", "auth", "refresh")) return refresh(json(body))
    authorize(exchange.requestHeaders.getFirst("Authorization"))
    return when {
      method == "POST" && parts.size == 4 && parts[1] == "sessions" && parts[3] == "uploads" ->
        createUpload(session(parts[2]), exchange.requestHeaders.getFirst("Idempotency-Key"), json(body))
      method == "PUT" && parts.size == 5 && parts[1] == "uploads" && parts[3] == "chunks" ->
        putChunk(upload(parts[2]), parts[4].toIntOrNull() ?: -1, exchange.requestHeaders.getFirst("Content-SHA256"), body)
      method == "POST" && parts.size == 4 && parts[1] == "uploads" && parts[3] == "complete" -> complete(upload(parts[2]))
      method == "POST" && parts.size == 4 && parts[1] == "sessions" && parts[3] == "finalize" ->
        finalize(session(parts[2]), if (body.isEmpty()) null else json(body))
      else -> throw Failure(404, "NOT_FOUND", "No route for $method /${parts.joinToString("/")}")
    }
  }

  private fun refresh(body: JSONObject): JSONObject {
    val token = body.optString("refreshToken")
    if (!refreshTokens.remove(token)) throw Failure(401, "AUTH_REFRESH_INVALID", "Refresh token is not valid.")
    return issueTokens()
  }

  private fun authorize(header: String?) {
    val token = header?.removePrefix("Bearer ")
    val expiresAt = accessTokens[token] ?: throw Failure(401, "AUTH_INVALID", "Access token is not valid.")
    if (expiresAt <= System.currentTimeMillis()) throw Failure(401, "AUTH_EXPIRED", "Access token has expired.")
  }

  private fun session(id: String) = sessions[id] ?: throw Failure(404, "SESSION_NOT_FOUND", "No session $id.")

  private fun upload(id: String) = uploads[id] ?: throw Failure(404, "UPLOAD_NOT_FOUND", "No upload $id.")

  private fun json(body: ByteArray): JSONObject =
    try { JSONObject(String(body)) } catch (e: Exception) { throw Failure(400, "REQUEST_INVALID", "Body is not JSON.") }

  private fun createUpload(session: Session, key: String?, body: JSONObject): JSONObject {
    if (key.isNullOrBlank()) throw Failure(400, "IDEMPOTENCY_KEY_REQUIRED", "Idempotency-Key is required.")
    session.uploadsByKey[key]?.let { return describe(it) }
    val size = body.optLong("sizeBytes")
    if (size <= 0) throw Failure(400, "UPLOAD_SIZE_INVALID", "sizeBytes must be positive.")
    if (size > maxFileBytes) throw Failure(413, "UPLOAD_TOO_LARGE", "File exceeds $maxFileBytes bytes.")
    val chunkSize = body.optLong("chunkSizeBytes").takeIf { it > 0 }?.coerceAtMost(maxChunkBytes) ?: maxChunkBytes
    val meta = JSONObject(body.toString())
    val upload = Upload(
      "u-" + UUID.randomUUID(), session.id, body.getString("fileName"), body.getString("fileRole"), size,
      body.getString("sha256"), chunkSize, ((size + chunkSize - 1) / chunkSize).toInt(), meta,
    )
    session.uploadsByKey[key] = upload
    uploads[upload.id] = upload
    return describe(upload)
  }

  private fun describe(upload: Upload): JSONObject {
    val answer = JSONObject().put("id", upload.id).put("fileRole", upload.fileRole)
    if (upload.actualSha256 != null) {
      return answer.put("status", "completed").put("actualSha256", upload.actualSha256)
    }
    return answer.put("status", "uploading").put("chunkSizeBytes", upload.chunkSizeBytes)
      .put("totalChunks", upload.totalChunks).put("uploadedChunks", JSONArray(upload.chunks.keys.toList()))
  }

  private fun putChunk(upload: Upload, index: Int, sha256: String?, body: ByteArray): JSONObject {
    if (index !in 0 until upload.totalChunks) throw Failure(400, "UPLOAD_CHUNK_INVALID", "No chunk $index.")
    val expected = minOf(upload.chunkSizeBytes, upload.sizeBytes - index * upload.chunkSizeBytes)
    if (body.size.toLong() != expected) throw Failure(400, "UPLOAD_CHUNK_SIZE_INVALID", "Chunk $index must be $expected bytes.")
    if (sha256 != hex(body)) throw Failure(422, "UPLOAD_HASH_MISMATCH", "Chunk $index does not match Content-SHA256.")
    upload.chunks[index] = body
    return JSONObject().put("id", upload.id).put("chunk", index).put("received", body.size)
  }

  private fun complete(upload: Upload): JSONObject {
    val missing = (0 until upload.totalChunks).filter { it !in upload.chunks }
    if (missing.isNotEmpty()) throw Failure(409, "UPLOAD_INCOMPLETE", "Chunks missing: $missing.")
    upload.actualSha256 = hex(upload.bytes)
    return describe(upload).put("sizeBytes", upload.bytes.size)
  }

  private fun finalize(session: Session, body: JSONObject?): JSONObject {
    session.finalizeBody = body
    val done = session.uploadsByKey.isNotEmpty() && session.uploadsByKey.values.all { it.actualSha256 != null }
    session.status = if (done) "uploaded" else "uploading"
    return JSONObject().put("id", session.id).put("status", session.status)
  }

  companion object {
    fun hex(bytes: ByteArray): String =
      MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
  }
}
