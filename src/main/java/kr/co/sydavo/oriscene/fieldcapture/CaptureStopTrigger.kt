package kr.co.sydavo.oriscene.fieldcapture

/**
 * Why a physical chunk stops. Only CHUNK_ROTATE keeps the recording going: the next chunk starts
 * and the record promise stays pending.
 */
enum class CaptureStopTrigger {
    USER,
    AUTOMATIC,
    CHUNK_ROTATE,
    VIEW_DESTROYED,
    APP_BACKGROUND,
}
