/*
 * Plain JUnit tests check the on-disk capture journal and the durable-commit helpers, each in a
 * fresh temporary folder. `CapturePendingJournal` keeps one row per session id, segment index and
 * chunk index. `stateOf` reads a row's raw JSON so the tests can check files directly, not only
 * through `read`. Shared state on the journal object, such as the forced-failure flag, must be put
 * back after each use.
 */
package kr.co.sydavo.oriscene.fieldcapture

import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CapturePendingJournalTest {
  @get:Rule val tmp = TemporaryFolder()
  private val files by lazy { tmp.root }
  private val journal = CapturePendingJournal

  /**
   * Pulls the "state" value out of raw JSON text and throws if the key is absent.
   */
  private fun stateOf(file: File) = Regex("\"state\":\"(\\w+)\"").find(file.readText())!!.groupValues[1]

  @Test
  fun persistRotatesToPrevKeepsUnsetFieldsAndRestoresOnFailedPromote() {
    journal.write(files, "s", 0, 2, state = CaptureJournalState.RECORDING, videoPath = "v.mp4", recordingStartUtcMs = 5L)
    // This write sets only state and stopOutcome; the video path and start time from the first
    // write are kept.
    journal.write(files, "s", 0, 2, state = CaptureJournalState.STOPPING, stopOutcome = "USER")
    val dir = journal.chunkDir(files, "s", 0, 2)
    // Chunk index 2 is zero-padded to three digits in the directory name.
    assertEquals("chunk-002", dir.name)
    // Each write moves the previous journal.json to journal.json.prev before the new row takes its
    // place.
    assertEquals("STOPPING" to "RECORDING", stateOf(File(dir, "journal.json")) to stateOf(File(dir, "journal.json.prev")))
    val kept = journal.read(files, "s", 0, 2)!!
    assertEquals(listOf("v.mp4", "USER", 5L), listOf(kept.videoPath, kept.stopOutcome, kept.recordingStartUtcMs))

    // The flag lives on the shared object, so the finally block resets it to keep it from leaking
    // into other tests.
    journal.forcePromoteFailureForTest = true
    try {
      journal.write(files, "s", 0, 2, state = CaptureJournalState.DURABLE)
      fail("promote did not fail")
    } catch (e: IOException) {
      assertEquals("JOURNAL_PROMOTE_FAILED", e.message)
    } finally {
      journal.forcePromoteFailureForTest = false
    }
    // The failed promotion leaves the last good row readable and removes its temporary file.
    assertEquals(CaptureJournalState.STOPPING, journal.read(files, "s", 0, 2)!!.state)
    assertFalse(File(dir, "journal.json.tmp").exists())
  }

  @Test
  fun reconcileDropsDoneKeepsResultsAndTurnsInFlightAndBareVideosIntoOrphans() {
    val states = listOf(CaptureJournalState.DONE, CaptureJournalState.VERIFIED, CaptureJournalState.FAILED, CaptureJournalState.DURABLE)
    states.forEachIndexed { chunk, state -> journal.write(files, "s", 0, chunk, state = state, videoPath = "v$chunk") }
    // Chunk 4 has a non-empty video and no journal row; chunk 5 has only a zero-byte video.
    File(journal.chunkDir(files, "s", 0, 4).apply { mkdirs() }, "video.mp4").writeBytes(ByteArray(8))
    File(journal.chunkDir(files, "s", 0, 5).apply { mkdirs() }, "video.mp4").writeBytes(ByteArray(0))
    // A legacy segment-scoped row, with no chunk rows beside it.
    File(journal.segmentDir(files, "s", 1).apply { mkdirs() }, "journal.json").writeText("{\"state\":\"RECORDING\",\"videoPath\":\"old\"}")

    // Keyed by (segment, chunk), the result has no chunk 0, because DONE rows drop out, and no
    // chunk 5, because an empty bare video is ignored. The in-flight DURABLE row becomes an
    // orphan, and the bare video gets an orphan row with a synthesized stop outcome.
    val rows = journal.reconcile(files).associate { (it.segmentIndex to it.chunkIndex) to (it.state to it.stopOutcome) }
    assertEquals(
      mapOf(
        (0 to 1) to (CaptureJournalState.VERIFIED to null),
        (0 to 2) to (CaptureJournalState.FAILED to null),
        (0 to 3) to (CaptureJournalState.ORPHAN_RECOVERABLE to null),
        (0 to 4) to (CaptureJournalState.ORPHAN_RECOVERABLE to SYNTHESIZED_ORPHAN_RECOVERY),
        (1 to 0) to (CaptureJournalState.ORPHAN_RECOVERABLE to null),
      ),
      rows,
    )
    assertEquals(CaptureJournalState.ORPHAN_RECOVERABLE, journal.read(files, "s", 0, 3)!!.state)
    // The legacy row is rewritten in place in its segment directory, and no chunk directory is
    // created for it.
    assertEquals("ORPHAN_RECOVERABLE", stateOf(File(journal.segmentDir(files, "s", 1), "journal.json")))
    assertFalse(journal.chunkDir(files, "s", 1, 0).exists())
  }

  @Test
  fun durablePromotionMovesOnceIsIdempotentForSameBytesAndRefusesConflicts() {
    fun cache(name: String, bytes: ByteArray) = File(tmp.root, "cache-$name").apply { writeBytes(bytes) }
    val promoted = DurablePendingCommit.promote(files, "s", 0, 1, cache("v", byteArrayOf(1, 2, 3)), cache("ar", byteArrayOf(9)))
    assertTrue(promoted.videoFile.readBytes().contentEquals(byteArrayOf(1, 2, 3)))
    // Promotion moves the cache file, so the source is gone afterwards.
    assertFalse(File(tmp.root, "cache-v").exists())
    val row = journal.read(files, "s", 0, 1)!!
    assertEquals(listOf(CaptureJournalState.DURABLE, promoted.videoFile.path, promoted.arEvidenceFile!!.path), listOf(row.state, row.videoPath, row.arEvidencePath))

    val again = cache("v", byteArrayOf(1, 2, 3))
    // Relocating identical bytes onto an existing destination only deletes the source.
    DurablePendingCommit.relocateFailClosed(again, promoted.videoFile)
    assertFalse(again.exists())

    val differing = cache("v", byteArrayOf(7, 7, 7))
    for ((source, code) in listOf(differing to DurablePendingCommit.DESTINATION_CONFLICT, cache("z", ByteArray(0)) to DurablePendingCommit.ZERO_BYTE_SOURCE)) {
      try {
        DurablePendingCommit.relocateFailClosed(source, promoted.videoFile)
        fail("no error for $code")
      } catch (e: DurablePendingCommit.DurableCommitException) {
        assertEquals(code, e.errorCode)
      }
    }
    // Both refused relocations leave the source and the destination as they were.
    assertTrue(differing.exists() && promoted.videoFile.readBytes().contentEquals(byteArrayOf(1, 2, 3)))
    // A missing AR sidecar source yields null, not an error.
    assertNull(DurablePendingCommit.promoteArSidecar(files, "s", 0, 1, File(tmp.root, "none"), promoted.videoFile))
  }
}
