/*
 * Lists the states a pending capture chunk journal can be in, each paired with the exact string
 * stored in journal files. fromWire maps a stored string back to a state and turns null or
 * unmatched text into ORPHAN_RECOVERABLE.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class CaptureJournalState(val wireValue: String) {
    RECORDING("RECORDING"),
    STOPPING("STOPPING"),
    DURABLE("DURABLE"),
    INSPECTING("INSPECTING"),
    VERIFIED("VERIFIED"),
    DONE("DONE"),
    ORPHAN_RECOVERABLE("ORPHAN_RECOVERABLE"),
    UNVERIFIED_RECOVERABLE("UNVERIFIED_RECOVERABLE"),
    CORRUPT_CONFIRMED("CORRUPT_CONFIRMED"),
    FAILED("FAILED");

    companion object {
        /** Unknown or missing wire values are treated as recoverable orphans. */
        fun fromWire(value: String?): CaptureJournalState =
            entries.firstOrNull { it.wireValue == value } ?: ORPHAN_RECOVERABLE
    }
}
