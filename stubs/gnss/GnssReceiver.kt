// Stand-in for an external GNSS receiver, a device that speaks NMEA 0183 over TCP: on 127.0.0.1 at a port
// the run chooses, it sends a GGA and a GST sentence (with valid checksums) for each epoch of a position that
// it moves along a short straight path, and takes in the correction bytes (RTCM) that it is sent; once
// corrections have come in, it reports an RTK fix (quality 4) with their age.
package gnss

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.cos

class GnssReceiver(
  private val startLatitude: Double,
  private val startLongitude: Double,
  private val stepNorthMeters: Double = 0.3,
  private val stepEastMeters: Double = 0.4,
  private val intervalMs: Long = 100,
) : AutoCloseable {
  private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
  private val clients = CopyOnWriteArrayList<Socket>()
  private val corrections = ByteArrayOutputStream()
  @Volatile private var lastCorrectionMs = 0L
  /** Epochs sent so far, over all connections. */
  @Volatile var epochs = 0
    private set

  val port: Int
    get() = server.localPort

  init {
    thread(isDaemon = true, name = "gnss-receiver") {
      while (!server.isClosed) {
        val client = runCatching { server.accept() }.getOrNull() ?: break
        clients += client
        thread(isDaemon = true) { takeCorrections(client) }
        thread(isDaemon = true) { sendSentences(client) }
      }
    }
  }

  /** The correction bytes received so far. */
  fun correctionBytes(): ByteArray = synchronized(corrections) { corrections.toByteArray() }

  /** The sentences of epoch `n`: the position `n` steps along the path. */
  fun sentences(n: Int): List<String> {
    val latitude = startLatitude + n * stepNorthMeters / METERS_PER_DEGREE
    val longitude = startLongitude + n * stepEastMeters / (METERS_PER_DEGREE * cos(Math.toRadians(startLatitude)))
    val time = LocalTime.now(ZoneOffset.UTC).run { "%02d%02d%02d.%02d".format(hour, minute, second, nano / 10_000_000) }
    val fixed = lastCorrectionMs > 0L
    val age = if (fixed) "%.1f".format(Locale.ROOT, (System.currentTimeMillis() - lastCorrectionMs) / 1000.0) else ""
    val sigma = if (fixed) 0.014 else 1.8
    val gga = "GPGGA,$time,${coordinate(latitude, 2)},${if (latitude >= 0) "N" else "S"}," +
      "${coordinate(longitude, 3)},${if (longitude >= 0) "E" else "W"},${if (fixed) 4 else 1},12,0.8,38.120,M,25.300,M,$age,0001"
    val gst = String.format(Locale.ROOT, "GPGST,%s,0.9,%.3f,%.3f,0.0,%.3f,%.3f,%.3f", time, sigma, sigma, sigma, sigma, 2 * sigma)
    return listOf(gga, gst).map { body -> "\$$body*%02X".format(body.fold(0) { sum, c -> sum xor c.code }) }
  }

  private fun coordinate(value: Double, degreeDigits: Int): String {
    val degrees = abs(value).toInt()
    return String.format(Locale.ROOT, "%0${degreeDigits}d%09.6f", degrees, (abs(value) - degrees) * 60.0)
  }

  private fun takeCorrections(client: Socket) {
    val buffer = ByteArray(1024)
    runCatching {
      val input = client.getInputStream()
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        synchronized(corrections) { corrections.write(buffer, 0, read) }
        lastCorrectionMs = System.currentTimeMillis()
      }
    }
  }

  private fun sendSentences(client: Socket) {
    runCatching {
      val output = client.getOutputStream()
      while (!client.isClosed) {
        sentences(epochs++).forEach { output.write("$it\r\n".toByteArray(Charsets.US_ASCII)) }
        output.flush()
        Thread.sleep(intervalMs)
      }
    }
    runCatching { client.close() }
  }

  /** Switches the receiver off: its connections end. */
  override fun close() {
    server.close()
    clients.forEach { runCatching { it.close() } }
  }

  private companion object {
    const val METERS_PER_DEGREE = 111_320.0
  }
}
