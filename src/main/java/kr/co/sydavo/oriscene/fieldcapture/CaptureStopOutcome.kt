package kr.co.sydavo.oriscene.fieldcapture

/**
 * The stopOutcome written to the journal and the stop payloads. Each wireValue equals its constant
 * name; every trigger has one success outcome, and the FAILED_* outcomes name where a stop failed.
 */
enum class CaptureStopOutcome(val wireValue: String) {
    STOPPED_BY_USER("STOPPED_BY_USER"),
    STOPPED_MAX_DURATION("STOPPED_MAX_DURATION"),
    CHUNK_ROTATED("CHUNK_ROTATED"),
    STOPPED_VIEW_DESTROYED("STOPPED_VIEW_DESTROYED"),
    STOPPED_APP_BACKGROUND("STOPPED_APP_BACKGROUND"),
    FAILED_EXCEPTION("FAILED_EXCEPTION"),
    FAILED_NO_FILE("FAILED_NO_FILE"),
    FAILED_INSPECT("FAILED_INSPECT");

    companion object {
        fun successFor(trigger: CaptureStopTrigger): CaptureStopOutcome = when (trigger) {
            CaptureStopTrigger.USER -> STOPPED_BY_USER
            CaptureStopTrigger.AUTOMATIC -> STOPPED_MAX_DURATION
            CaptureStopTrigger.CHUNK_ROTATE -> CHUNK_ROTATED
            CaptureStopTrigger.VIEW_DESTROYED -> STOPPED_VIEW_DESTROYED
            CaptureStopTrigger.APP_BACKGROUND -> STOPPED_APP_BACKGROUND
        }
    }
}

/**
 * A failed stop still resolves softly when a recorded video is left and the failure came after the
 * file existed (inspection or a later step). FAILED_NO_FILE never does: there is nothing to keep.
 */
internal fun shouldSoftResolveIncompleteStop(outcome: CaptureStopOutcome, hasRecordedVideo: Boolean): Boolean =
    hasRecordedVideo &&
        (outcome == CaptureStopOutcome.FAILED_INSPECT || outcome == CaptureStopOutcome.FAILED_EXCEPTION)
