/*
 * Computes SHA-256 digests and copies bytes for capture uploads, over a whole stream or over an
 * exact byte window. sha256Range and copyRange both go through readRange, which first skips to the
 * offset and then hands each filled slice of one buffer to a callback, so hashing a range and
 * copying it read the same bytes in the same way. The offset counts from the stream's current
 * position, so it is an offset into the file only when the stream is freshly opened. Each call
 * consumes the stream it is given.
 */
package kr.co.sydavo.oriscene.fieldcapture

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

/**
 * Streams capture bytes for the upload: SHA-256 as lowercase hex (the form the server's actualSha256
 * takes), over a whole stream or an exact byte range, and copies an exact byte range.
 */
internal object CaptureUploadStreaming {
    /**
     * Reads until read returns -1, feeding each slice to the digest and passing its size to
     * onBytes, for example to report progress. An empty stream still yields a digest.
     */
    fun sha256Stream(input: InputStream, onBytes: (Int) -> Unit): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
            onBytes(read)
        }
        return hex(digest.digest())
    }

    fun sha256Range(input: InputStream, offset: Long, length: Int): String {
        val digest = MessageDigest.getInstance("SHA-256")
        readRange(input, offset, length) { buffer, count -> digest.update(buffer, 0, count) }
        return hex(digest.digest())
    }

    fun copyRange(input: InputStream, offset: Long, length: Int, output: OutputStream, onBytes: (Int) -> Unit) {
        readRange(input, offset, length) { buffer, count ->
            output.write(buffer, 0, count)
            onBytes(count)
        }
    }

    /**
     * skip may return 0 before the end of the stream, so a single read() both advances one byte
     * and tells a real end apart from a stalled skip. Running out before offset or before length
     * bytes throws IOException instead of hashing or copying a shorter range. A length of 0 reads
     * nothing after the skip.
     */
    private fun readRange(input: InputStream, offset: Long, length: Int, block: (ByteArray, Int) -> Unit) {
        var toSkip = offset
        while (toSkip > 0) {
            val skipped = input.skip(toSkip)
            if (skipped <= 0) {
                if (input.read() < 0) throw IOException("End of stream before offset $offset")
                toSkip -= 1
            } else {
                toSkip -= skipped
            }
        }
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        var remaining = length
        while (remaining > 0) {
            // Asks for no more than remaining bytes, so the range stops exactly at offset +
            // length. For example, length 10000 with the 8192-byte buffer reads 8192 bytes and
            // then at most 1808.
            val read = input.read(buffer, 0, minOf(buffer.size, remaining))
            if (read < 0) throw IOException("End of stream with $remaining of $length bytes left")
            block(buffer, read)
            remaining -= read
        }
    }

    /**
     * Each signed byte formats as two lowercase hex digits, so -1 gives "ff". A 32-byte SHA-256
     * digest gives 64 characters.
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
