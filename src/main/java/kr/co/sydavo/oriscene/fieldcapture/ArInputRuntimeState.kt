/*
 * Defines the AR input states, each with a hyphenated wire string, and resolves one state from
 * five flags checked in a fixed priority.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class ArInputRuntimeState(val wireValue: String) {
    UNSUPPORTED("unsupported"),
    SESSION_NOT_ACTIVE("session-not-active"),
    INITIALIZING("initializing"),
    TRACKING_FAILURE("tracking-failure"),
    NOT_YET_AVAILABLE("not-yet-available"),
    READY("ready")
}

/**
 * The first failing check wins, so a tracking failure hides notYetAvailable. INITIALIZING is
 * returned only when every earlier check passes but input is not yet available.
 */
fun resolveArInputRuntimeState(
    supported: Boolean,
    sessionActive: Boolean,
    tracking: Boolean,
    notYetAvailable: Boolean,
    inputAvailable: Boolean
): ArInputRuntimeState = when {
    !supported -> ArInputRuntimeState.UNSUPPORTED
    !sessionActive -> ArInputRuntimeState.SESSION_NOT_ACTIVE
    !tracking -> ArInputRuntimeState.TRACKING_FAILURE
    notYetAvailable -> ArInputRuntimeState.NOT_YET_AVAILABLE
    inputAvailable -> ArInputRuntimeState.READY
    else -> ArInputRuntimeState.INITIALIZING
}
