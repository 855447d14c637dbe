// Stand-in for an NTRIP caster, the server that relays a reference station's RTCM corrections: a small
// working replacement on 127.0.0.1 at a port the run chooses. It checks each request's mountpoint and Basic
// credentials (404, 401 or 200), then streams RTCM 3 frames (preamble, length, payload, CRC-24Q) of a short
// message 1005-numbered payload that counts the frames, and records every request and every GGA line that
// the client sends back.
package gnss

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class NtripCaster(
  private val mountpoint: String,
  private val username: String,
  private val password: String,
  private val frameIntervalMs: Long = 200,
) : AutoCloseable {
  /** One request as received: its request line, its headers and the status it was answered with. */
  data class Request(val line: String, val headers: Map<String, String>, val status: Int)

  private val server = ServerSocket(0, 4, InetAddress.getLoopbackAddress())
  val requests = CopyOnWriteArrayList<Request>()
  val ggaLines = CopyOnWriteArrayList<String>()
  @Volatile var bytesSent = 0L
    private set

  val port: Int
    get() = server.localPort

  init {
    thread(isDaemon = true, name = "ntrip-caster") {
      while (!server.isClosed) {
        val client = runCatching { server.accept() }.getOrNull() ?: break
        thread(isDaemon = true) { runCatching { client.use { serve(it) } } }
      }
    }
  }

  private fun serve(client: Socket) {
    val input = client.getInputStream().bufferedReader(Charsets.US_ASCII)
    val line = input.readLine() ?: return
    val headers = generateSequence { input.readLine()?.takeIf { it.isNotEmpty() } }
      .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
    val credentials = Base64.getEncoder().encodeToString("$username:$password".toByteArray(Charsets.UTF_8))
    val status = when {
      line.split(' ').getOrNull(1) != "/$mountpoint" -> 404
      headers["authorization"] != "Basic $credentials" -> 401
      else -> 200
    }
    requests += Request(line, headers, status)
    val output = client.getOutputStream()
    val reply = when (status) {
      200 -> "HTTP/1.1 200 OK\r\nContent-Type: gnss/data\r\n\r\n"
      401 -> "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"$mountpoint\"\r\n\r\n"
      else -> "HTTP/1.1 404 Not Found\r\n\r\n"
    }
    output.write(reply.toByteArray(Charsets.US_ASCII))
    output.flush()
    if (status != 200) return
    thread(isDaemon = true) {
      runCatching { generateSequence { input.readLine() }.filter { "GGA," in it }.forEach { ggaLines += it } }
    }
    var sequence = 0
    while (!client.isClosed) {
      val frame = rtcmFrame(sequence++)
      output.write(frame)
      output.flush()
      bytesSent += frame.size
      Thread.sleep(frameIntervalMs)
    }
  }

  private fun rtcmFrame(sequence: Int): ByteArray {
    val payload = byteArrayOf(
      (1005 shr 4).toByte(), ((1005 and 0xF) shl 4).toByte(), 0x01,
      (sequence shr 24).toByte(), (sequence shr 16).toByte(), (sequence shr 8).toByte(), sequence.toByte(),
    )
    val head = byteArrayOf(0xD3.toByte(), (payload.size shr 8).toByte(), payload.size.toByte()) + payload
    var crc = 0
    for (byte in head) {
      crc = crc xor ((byte.toInt() and 0xFF) shl 16)
      repeat(8) { crc = (crc shl 1).let { if (it and 0x1000000 != 0) it xor 0x1864CFB else it } }
    }
    return head + byteArrayOf((crc shr 16).toByte(), (crc shr 8).toByte(), crc.toByte())
  }

  override fun close() {
    server.close()
  }
}
