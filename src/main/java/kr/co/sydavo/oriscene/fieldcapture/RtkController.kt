/*
 * Connects to an external GNSS receiver over TCP, reads its NMEA sentences and reports positions
 * and status changes through the emit callback. connect starts a background reader on the cached
 * pool. startSession needs that socket to be connected; it turns on position emission and a
 * once-per-second stale check, and can open an NTRIP caster link whose bytes are written to the
 * receiver socket while GGA lines go back to the caster. testNtrip makes a one-off blocking caster
 * request and returns a result map without touching session state. closeReceiver and closeNtrip
 * clear the shared volatile fields only when given the current socket, so a finishing older task
 * cannot wipe a newer connection.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * emit is invoked from the reader, NTRIP and scheduler threads as well as from the caller's
 * thread.
 */
class RtkController(private val context: Context, private val emit: (String, Map<String, Any?>) -> Unit) {
    private companion object {
        /**
         * Applied to receiver and caster connects alike, in milliseconds.
         */
        const val CONNECT_TIMEOUT_MS = 10_000
        const val NTRIP_GGA_INTERVAL_MS = 5_000L
        /**
         * Body reading in the test stops once this many bytes have arrived, but any positive count
         * already counts as success.
         */
        const val NTRIP_TEST_MIN_BYTES = 16
        /**
         * Per-read timeout; the data deadline is only checked between reads, so a read starting
         * just before the 8 s deadline can stretch the body wait to about 16 s.
         */
        const val NTRIP_TEST_READ_TIMEOUT_MS = 8_000
        const val NTRIP_TEST_DATA_WAIT_MS = 8_000L
    }

    /**
     * Runs the receiver reader and the NTRIP stream, each blocking on its own thread.
     */
    private val executor = Executors.newCachedThreadPool()
    /**
     * Used only for the stale monitor.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    /**
     * Serialises correction bytes written from the NTRIP thread into the receiver socket.
     */
    private val outputLock = Any()
    /**
     * Serialises GGA lines that the receiver thread writes to the caster.
     */
    private val ntripOutputLock = Any()

    @Volatile private var receiverSocket: Socket? = null
    @Volatile private var receiverOutput: OutputStream? = null
    @Volatile private var receiverTask: Future<*>? = null
    @Volatile private var ntripSocket: Socket? = null
    @Volatile private var ntripOutput: OutputStream? = null
    @Volatile private var ntripTask: Future<*>? = null
    @Volatile private var staleTask: ScheduledFuture<*>? = null
    /**
     * Gates position emission, stale detection and NTRIP error reporting.
     */
    @Volatile private var sessionActive = false
    /**
     * Replaced in startSession with a value clamped to 1–60 s.
     */
    @Volatile private var staleAfterMs = 5_000L
    /**
     * Taken from the latest GST sentence and attached to every later position until the next GST
     * replaces it.
     */
    @Volatile private var horizontalAccuracyMeters: Double? = null
    @Volatile private var verticalAccuracyMeters: Double? = null
    /**
     * Stays 0 until the first accepted position; the stale check skips while it is 0.
     */
    @Volatile private var lastPositionElapsedMs = 0L
    /**
     * Reset to 0 when the caster socket closes, so the first GGA on a new link is sent at once.
     */
    @Volatile private var lastNtripGgaElapsedMs = 0L
    /**
     * Last emitted state, used by updateState to suppress repeated events.
     */
    @Volatile private var currentState = "disconnected"

    /**
     * Transport flags are fixed; each platform flag is false below the API level whose query it
     * needs, and before R the capabilities object is null, so all of them are false there.
     */
    fun capabilities(): Map<String, Any?> {
        val manager = context.getSystemService(LocationManager::class.java)
        val gnss = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) manager?.gnssCapabilities else null
        return mapOf(
            "externalReceiverSupported" to true,
            "tcpSupported" to true,
            "bleSupported" to false,
            "usbSerialSupported" to false,
            "internalSolverState" to "unavailable",
            "rawMeasurementsAvailable" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && gnss?.hasMeasurements() == true),
            "navigationMessagesAvailable" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && gnss?.hasNavigationMessages() == true),
            "accumulatedDeltaRangeAvailable" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && gnss?.hasAccumulatedDeltaRange() == 1),
            "dualFrequencyAvailable" to null
        )
    }

    /**
     * Validation errors are thrown before any teardown; after that the call returns at once, and
     * success or failure arrives later as status events from the background task.
     */
    fun connect(config: Map<String, Any?>) {
        val transport = config["transport"] as? String ?: "tcp"
        if (transport != "tcp") {
            throw IllegalArgumentException("RTK_TRANSPORT_NOT_IMPLEMENTED:$transport")
        }

        val host = (config["host"] as? String)?.trim().orEmpty()
        // A missing or non-numeric port becomes 0 and fails the range check, as does 70000.
        val port = (config["port"] as? Number)?.toInt() ?: 0
        if (host.isEmpty() || port !in 1..65535) {
            throw IllegalArgumentException("RTK_RECEIVER_CONFIG_INVALID")
        }

        // Emits "disconnected" (unless already in that state) before "connecting".
        disconnect()
        updateState("connecting")
        receiverTask = executor.submit {
            var socket: Socket? = null
            try {
                val activeSocket = Socket()
                socket = activeSocket
                // Published before the blocking connect so disconnect can close it and abort a
                // connect still in progress.
                receiverSocket = activeSocket
                activeSocket.tcpNoDelay = true
                activeSocket.keepAlive = true
                activeSocket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                receiverOutput = activeSocket.getOutputStream()
                // "single" is reported as soon as the socket is up, before any fix arrives.
                updateState("single")
                BufferedReader(InputStreamReader(activeSocket.getInputStream(), Charsets.US_ASCII)).use { reader ->
                    while (!Thread.currentThread().isInterrupted) {
                        // A socket read ignores thread interruption, so the loop ends at end of
                        // stream or when closeReceiver closes the socket, which makes the read
                        // throw.
                        val sentence = reader.readLine() ?: break
                        processNmeaLine(sentence.trim())
                    }
                }
                // The identity check skips the event when disconnect already replaced or cleared
                // this socket, so a deliberate close reports nothing here.
                if (receiverSocket === activeSocket) updateState("disconnected")
            } catch (e: Exception) {
                if (receiverSocket === socket) updateState("error", "RTK_RECEIVER_CONNECTION_FAILED")
            } finally {
                // Passing its own socket keeps this task from closing a connection opened by a
                // later connect.
                closeReceiver(socket)
            }
        }
    }

    /**
     * Ends the session, including the caster link, before closing the receiver; every step
     * tolerates null, so it works when nothing is connected.
     */
    fun disconnect() {
        stopSession()
        // Interruption alone does not unblock the reader; the close in closeReceiver does.
        receiverTask?.cancel(true)
        receiverTask = null
        closeReceiver()
        updateState("disconnected")
    }

    fun startSession(config: Map<String, Any?>) {
        // isConnected is false while the connect is still pending, so calling this right after
        // connect throws until "single" has been emitted.
        if (!(receiverSocket?.isConnected ?: false)) {
            throw IllegalStateException("RTK_RECEIVER_NOT_CONNECTED")
        }
        // Examples: 0.5 s gives 500 ms, clamped to 1000; 120 s is clamped to 60000; a missing
        // value gives 5000.
        staleAfterMs = ((config["staleAfterSeconds"] as? Number)?.toDouble() ?: 5.0)
            .times(1_000.0)
            .toLong()
            .coerceIn(1_000L, 60_000L)
        // The session and monitor start before the correction mode is checked, so an invalid mode
        // or missing ntrip map throws with the session already active.
        sessionActive = true
        startStaleMonitor()

        when (config["correctionMode"] as? String ?: "receiver") {
            "receiver", "none" -> stopNtrip()
            "app" -> startNtrip(
                @Suppress("UNCHECKED_CAST")
                (config["ntrip"] as? Map<String, Any?>)
                    ?: throw IllegalArgumentException("RTK_NTRIP_CONFIG_REQUIRED")
            )
            else -> throw IllegalArgumentException("RTK_CORRECTION_MODE_INVALID")
        }
    }

    /**
     * The receiver stays connected; GST accuracy keeps updating, but processGga stops emitting
     * positions.
     */
    fun stopSession() {
        sessionActive = false
        staleTask?.cancel(true)
        staleTask = null
        stopNtrip()
    }

    /**
     * Blocks the calling thread for the connect, header and body reads, and reports network
     * failures only through the returned map, whose stage says how far the exchange got.
     */
    fun testNtrip(config: Map<String, Any?>): Map<String, Any?> {
        val startedElapsedMs = SystemClock.elapsedRealtime()
        val host = (config["host"] as? String)?.trim().orEmpty()
        val port = (config["port"] as? Number)?.toInt() ?: 0
        val mountpoint = (config["mountpoint"] as? String)?.trim()?.trimStart(*charArrayOf()) ?: ""
        val username = (config["username"] as? String)?.trim().orEmpty()
        // Unlike the username, the password is used untrimmed.
        val password = config["password"] as? String ?: ""
        val tls = config["tls"] as? Boolean ?: false

        if (host.isEmpty() || port !in 1..65535 || mountpoint.isEmpty()) {
            return ntripTestResult(
                ok = false,
                stage = "config",
                bytesReceived = 0,
                httpStatus = null,
                errorCode = "RTK_NTRIP_CONFIG_INVALID",
                startedElapsedMs = startedElapsedMs
            )
        }

        var socket: Socket? = null
        return try {
            // Reading the TLS session in verifyTlsHost completes the handshake, so the host check
            // happens before the request is written.
            socket = if (tls) SSLSocketFactory.getDefault().createSocket() else Socket()
            socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            verifyTlsHost(socket, host)
            // Set after connecting so it governs header and body reads; a header-read timeout
            // lands in the catch and reports the connect stage.
            socket.soTimeout = NTRIP_TEST_READ_TIMEOUT_MS

            // NO_WRAP keeps the encoded credentials on the single Authorization line.
            val auth = Base64.encodeToString("$username:$password".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            val output = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), Charsets.US_ASCII))
            output.write("GET /$mountpoint HTTP/1.0\r\n")
            output.write("Host: $host\r\n")
            output.write("User-Agent: NTRIP ORISCENE/1.0\r\n")
            output.write("Authorization: Basic $auth\r\n")
            output.write("Ntrip-Version: Ntrip/2.0\r\n")
            output.write("Connection: close\r\n\r\n")
            output.flush()

            val input = BufferedInputStream(socket.getInputStream())
            // Only the first header line, the status line, is inspected.
            val statusLine = readHttpHeader(input).lineSequence().firstOrNull().orEmpty()
            val status = parseHttpStatus(statusLine)
                ?: return ntripTestResult(false, "connect", 0, null, "RTK_NTRIP_RESPONSE_EMPTY", startedElapsedMs)

            // Example: a 404 reply yields stage "mount" with RTK_NTRIP_REJECTED, while 401 or 403
            // yields stage "auth".
            when (status) {
                401, 403 -> ntripTestResult(false, "auth", 0, status, "RTK_NTRIP_AUTH_FAILED", startedElapsedMs)
                200 -> {
                    val bytesReceived = readLimitedBody(input, NTRIP_TEST_MIN_BYTES)
                    if (bytesReceived > 0) {
                        ntripTestResult(true, "complete", bytesReceived, status, null, startedElapsedMs)
                    } else {
                        ntripTestResult(false, "data", 0, status, "RTK_NTRIP_NO_DATA", startedElapsedMs)
                    }
                }
                else -> ntripTestResult(false, "mount", 0, status, "RTK_NTRIP_REJECTED", startedElapsedMs)
            }
        } catch (e: Exception) {
            // Any failure, including a host mismatch or an oversized header, is reported as the
            // connect stage with no HTTP status.
            ntripTestResult(false, "connect", 0, null, "RTK_NTRIP_CONNECT_FAILED", startedElapsedMs)
        } finally {
            // Close errors are ignored so they cannot replace the result being returned.
            runCatching { socket?.close() }
        }
    }

    /**
     * After shutdownNow, neither executor accepts tasks, so connect and session calls cannot start
     * work again.
     */
    fun destroy() {
        disconnect()
        executor.shutdownNow()
        scheduler.shutdownNow()
    }

    /**
     * durationMs is measured when the result is built, so it covers every step up to the stage
     * that ended the test.
     */
    private fun ntripTestResult(
        ok: Boolean,
        stage: String,
        bytesReceived: Int,
        httpStatus: Int?,
        errorCode: String?,
        startedElapsedMs: Long
    ): Map<String, Any?> = mapOf(
        "" to ok,
        "stage" to stage,
        "bytesReceived" to bytesReceived,
        "httpStatus" to httpStatus,
        "errorCode" to errorCode,
        "durationMs" to (SystemClock.elapsedRealtime() - startedElapsedMs).toInt()
    )

    private fun readHttpHeader(input: BufferedInputStream): String {
        val bytes = mutableListOf<Byte>()
        var matched = 0
        val terminator = byteArrayOf()
        while (matched < terminator.size) {
            // Reading one byte at a time from the shared BufferedInputStream leaves any bytes
            // after the header buffered for readLimitedBody.
            val value = input.read()
            if (value < 0) break
            val byte = value.toByte()
            bytes.add(byte)
            matched = if (byte == terminator[matched]) matched + 1 else 0
            // Caps header accumulation at 8192 bytes; the exception ends up in testNtrip's catch.
            if (bytes.size > 8_192) throw IllegalStateException("RTK_NTRIP_HEADER_TOO_LARGE")
        }
        return bytes.toByteArray().toString(Charsets.US_ASCII)
    }

    private fun parseHttpStatus(statusLine: String): Int? =
        Regex("").find(statusLine)?.groupValues?.get(1)?.toIntOrNull()

    /**
     * Returns the byte count reached by end of stream, a read error, the deadline or minBytes; it
     * can exceed minBytes, e.g. two 10-byte reads return 20.
     */
    private fun readLimitedBody(input: BufferedInputStream, minBytes: Int): Int {
        val buffer = ByteArray(4_096)
        var total = 0
        val deadline = SystemClock.elapsedRealtime() + NTRIP_TEST_DATA_WAIT_MS
        while (total < minBytes && SystemClock.elapsedRealtime() < deadline) {
            val read = try {
                input.read(buffer)
            } catch (e: Exception) {
                break
            }
            if (read < 0) break
            if (read > 0) total += read
        }
        return total
    }

    private fun processNmeaLine(line: String) {
        // Lines not starting with "$" or failing the checksum are dropped silently.
        if (!line.startsWith("$") || !checksumValid(line)) return
        // Fields exclude the checksum suffix, so field indexes count from the sentence tag at 0.
        val fields = line.substringBefore('*').split(',')
        when {
            fields.firstOrNull()?.endsWith("") == true -> processGst(fields)
            fields.firstOrNull()?.endsWith("") == true -> {
                // The raw line, checksum included, goes to the caster before parsing, whether or
                // not a session is active.
                forwardGgaToNtrip(line)
                processGga(fields)
            }
        }
    }

    private fun processGst(fields: List<String>) {
        val latitudeSigma = fields.getOrNull(6)?.toDoubleOrNull()
        val longitudeSigma = fields.getOrNull(7)?.toDoubleOrNull()
        // Combines the two sigmas into a horizontal error, e.g. 0.03 and 0.04 give 0.05; if either
        // is missing the value becomes null.
        horizontalAccuracyMeters = if (latitudeSigma != null && longitudeSigma != null) {
            kotlin.math.sqrt(latitudeSigma * latitudeSigma + longitudeSigma * longitudeSigma)
        } else {
            null
        }
        verticalAccuracyMeters = fields.getOrNull(8)?.toDoubleOrNull()
    }

    private fun processGga(fields: List<String>) {
        // Returning early on any of these checks leaves the state and stale timestamp untouched,
        // so an unusable quality code lets the stale monitor fire.
        if (!sessionActive) return
        val latitude = parseCoordinate(fields.getOrNull(2), fields.getOrNull(3), 2) ?: return
        val longitude = parseCoordinate(fields.getOrNull(4), fields.getOrNull(5), 3) ?: return
        // A missing or non-numeric quality becomes 0, which fixState maps to null, so the sentence
        // is dropped.
        val fixState = fixState(fields.getOrNull(6)?.toIntOrNull() ?: 0) ?: return
        val altitude = fields.getOrNull(9)?.toDoubleOrNull()
        val geoidHeight = fields.getOrNull(11)?.toDoubleOrNull()
        val elapsedMs = SystemClock.elapsedRealtime()
        lastPositionElapsedMs = elapsedMs
        updateState(fixState)
        emit("onRtkPosition", mapOf(
            "timestampMs" to System.currentTimeMillis().toDouble(),
            "monotonicTimestampMs" to elapsedMs.toDouble(),
            "utcTimestamp" to Instant.now().toString(),
            "latitude" to latitude,
            "longitude" to longitude,
            "ellipsoidalHeightMeters" to if (altitude != null && geoidHeight != null) altitude + geoidHeight else null,
            "geoidHeightMeters" to geoidHeight,
            "horizontalAccuracyMeters" to horizontalAccuracyMeters,
            "verticalAccuracyMeters" to verticalAccuracyMeters,
            "fixState" to fixState,
            "satelliteCount" to fields.getOrNull(7)?.toIntOrNull(),
            "correctionAgeSeconds" to fields.getOrNull(13)?.toDoubleOrNull(),
            "source" to "external-receiver"
        ))
    }

    /**
     * Ticks every second starting after one second, so staleness is noticed up to about a second
     * late: a last fix at 10000 ms with a 5000 ms limit is reported at the first tick past 15000.
     */
    private fun startStaleMonitor() {
        // Cancelling first keeps repeated startSession calls from running two monitors.
        staleTask?.cancel(true)
        staleTask = scheduler.scheduleAtFixedRate({
            if (sessionActive && lastPositionElapsedMs > 0L &&
                SystemClock.elapsedRealtime() - lastPositionElapsedMs > staleAfterMs
            ) {
                // updateState suppresses repeats, so "stale" is emitted once, and the next
                // accepted GGA emits its fix state again.
                updateState("stale")
            }
        }, 1, 1, TimeUnit.SECONDS)
    }

    private fun startNtrip(config: Map<String, Any?>) {
        stopNtrip()
        val host = (config["host"] as? String)?.trim().orEmpty()
        val port = (config["port"] as? Number)?.toInt() ?: 0
        val mountpoint = (config["mountpoint"] as? String)?.trim()?.trimStart(*charArrayOf()) ?: ""
        val username = (config["username"] as? String)?.trim().orEmpty()
        val password = config["password"] as? String ?: ""
        val tls = config["tls"] as? Boolean ?: false
        // Invalid caster settings throw on the caller's thread before any task starts.
        if (host.isEmpty() || port !in 1..65535 || mountpoint.isEmpty()) {
            throw IllegalArgumentException("RTK_NTRIP_CONFIG_INVALID")
        }
        Log.i(
            "ORISCENE_RTK",
            "ORISCENE_RTK action=NTRIP_START config=${CredentialRedactor.redactMap(config)}"
        )

        ntripTask = executor.submit {
            var socket: Socket? = null
            try {
                socket = if (tls) SSLSocketFactory.getDefault().createSocket() else Socket()
                val activeSocket = socket
                // Published before connecting so stopNtrip can close it while the connect is still
                // pending.
                ntripSocket = activeSocket
                activeSocket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                verifyTlsHost(activeSocket, host)
                ntripOutput = activeSocket.getOutputStream()
                val auth = Base64.encodeToString("$username:$password".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                val writer = BufferedWriter(OutputStreamWriter(ntripOutput, Charsets.US_ASCII))
                writer.write("GET /$mountpoint HTTP/1.0\r\n")
                writer.write("Host: $host\r\n")
                writer.write("User-Agent: NTRIP ORISCENE/1.0\r\n")
                writer.write("Authorization: Basic $auth\r\n")
                writer.write("Ntrip-Version: Ntrip/2.0\r\n")
                writer.write("Connection: close\r\n\r\n")
                writer.flush()
                streamNtripBody(BufferedInputStream(activeSocket.getInputStream()))
            } catch (e: Exception) {
                // After stopSession the flag is false, so the exception caused by closing the
                // socket emits no error.
                if (sessionActive) updateState("error", "RTK_NTRIP_STREAM_FAILED")
            } finally {
                closeNtrip(socket)
            }
        }
    }

    /**
     * Fails with an exception if the stream ends mid-header or the header exceeds 8192 bytes,
     * which startNtrip turns into an error event.
     */
    private fun streamNtripBody(input: BufferedInputStream) {
        val headerBytes = mutableListOf<Byte>()
        var matched = 0
        val terminator = byteArrayOf()
        while (matched < terminator.size) {
            val value = input.read()
            if (value < 0) throw IllegalStateException("RTK_NTRIP_RESPONSE_EMPTY")
            val byte = value.toByte()
            headerBytes.add(byte)
            matched = if (byte == terminator[matched]) matched + 1 else 0
            if (headerBytes.size > 8_192) throw IllegalStateException("RTK_NTRIP_HEADER_TOO_LARGE")
        }
        val statusLine = headerBytes.toByteArray().toString(Charsets.US_ASCII).lineSequence().firstOrNull().orEmpty()
        // Any status line containing "200" anywhere is accepted.
        if (!statusLine.contains("200")) throw IllegalStateException("RTK_NTRIP_REJECTED")

        val buffer = ByteArray(4_096)
        // Copies caster bytes to the receiver; while receiverOutput is null they are read and
        // dropped, and a normal end of stream exits without any state event.
        while (!Thread.currentThread().isInterrupted) {
            val read = input.read(buffer)
            if (read < 0) break
            if (read > 0) synchronized(outputLock) {
                receiverOutput?.write(buffer, 0, read)
                receiverOutput?.flush()
            }
        }
    }

    private fun stopNtrip() {
        // As with the receiver, interruption does not unblock the read; closeNtrip's close does.
        ntripTask?.cancel(true)
        ntripTask = null
        closeNtrip()
    }

    private fun forwardGgaToNtrip(line: String) {
        val nowMs = SystemClock.elapsedRealtime()
        // Throttles to one GGA per five seconds, e.g. 1 Hz sentences at 0, 1, … s send only those
        // at 0, 5 and 10 s.
        if (ntripOutput == null || nowMs - lastNtripGgaElapsedMs < NTRIP_GGA_INTERVAL_MS) return
        // Stamped before writing, so a failed write still waits the full interval before the next
        // attempt.
        lastNtripGgaElapsedMs = nowMs
        // Write failures are swallowed here; the NTRIP thread's own read reports a broken link.
        runCatching {
            synchronized(ntripOutputLock) {
                // CRLF is re-added because the line was trimmed before reaching processNmeaLine.
                ntripOutput?.write("$line\r\n".toByteArray(Charsets.US_ASCII))
                ntripOutput?.flush()
            }
        }
    }

    /**
     * The default argument targets the current socket, as disconnect needs; the reader task passes
     * its own.
     */
    private fun closeReceiver(expectedSocket: Socket? = receiverSocket) {
        runCatching { expectedSocket?.close() }
        if (receiverSocket === expectedSocket) {
            receiverSocket = null
            receiverOutput = null
        }
    }

    private fun closeNtrip(expectedSocket: Socket? = ntripSocket) {
        runCatching { expectedSocket?.close() }
        if (ntripSocket === expectedSocket) {
            ntripSocket = null
            ntripOutput = null
            lastNtripGgaElapsedMs = 0L
        }
    }

    /** A TLS caster's certificate must name the host asked for, before any credentials are sent. */
    private fun verifyTlsHost(socket: Socket, host: String) {
        val tlsSocket = socket as? SSLSocket ?: return
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, tlsSocket.session)) {
            throw SSLPeerUnverifiedException("certificate does not match $host")
        }
    }

    private fun updateState(state: String, errorCode: String? = null) {
        // A call with an errorCode always emits, so repeated failures each produce an event.
        if (currentState == state && errorCode == null) return
        currentState = state
        emit("onRtkStatusChanged", buildMap<String, Any?> {
            put("state", state)
            if (errorCode != null) put("errorCode", errorCode)
        })
    }

    private fun parseCoordinate(raw: String?, hemisphere: String?, degreeDigits: Int): Double? {
        // Expects degrees followed by minutes, with 2 degree digits for latitude and 3 for
        // longitude; a value no longer than its degree digits gives null.
        if (raw.isNullOrEmpty() || hemisphere.isNullOrEmpty() || raw.length <= degreeDigits) return null
        val degrees = raw.substring(0, degreeDigits).toDoubleOrNull() ?: return null
        val minutes = raw.substring(degreeDigits).toDoubleOrNull() ?: return null
        // Example: "4807.038" gives 48 + 7.038/60 ≈ 48.1173.
        val absolute = degrees + minutes / 60.0
        return if (hemisphere != "" && hemisphere != "") absolute else -absolute
    }

    /**
     * Codes not listed, including 0, give null, and processGga drops those sentences.
     */
    private fun fixState(quality: Int): String? = when (quality) {
        1, 7, 8 -> "single"
        2, 6 -> ""
        4 -> "fixed"
        5 -> "float"
        else -> null
    }

    private fun checksumValid(line: String): Boolean {
        val marker = line.indexOf('*')
        // With no '*' or fewer than two characters after it, the line is accepted unchecked.
        if (marker < 0 || marker + 2 >= line.length) return true
        // Only the first two characters after '*' count; anything non-hex rejects the line.
        val expected = line.substring(marker + 1).take(2).toIntOrNull(16) ?: return false
        var calculated = 0
        // XORs every character between '$' and '*', e.g. "AB" gives 0x41 xor 0x42 = 0x03, matching
        // the suffix "03".
        for (index in 1 until marker) calculated = calculated xor line[index].code
        return calculated == expected
    }
}
