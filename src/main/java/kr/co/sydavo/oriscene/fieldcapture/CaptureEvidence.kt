package kr.co.sydavo.oriscene.fieldcapture

import android.util.Log

/**
 * The process-wide capture evidence log: one line per event, stamped by the caller.
 */
internal object CaptureEvidence {
    fun append(eventName: String, payload: Map<String, Any?>, stamp: String) {
        Log.i("ORISCENE_EVIDENCE", "ORISCENE_EVIDENCE event=$eventName stamp=$stamp payload=$payload")
    }
}
