/*
 * The field-capture Expo module: registers the field-capture jobs for JavaScript.
 */
package kr.co.sydavo.oriscene.fieldcapture

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class OrisceneFieldCaptureModule : Module() {
  override fun definition() =
    ModuleDefinition {
      Name("OrisceneFieldCapture")

      // Background upload and the pending-capture journal.
      fun context() = appContext.reactContext!!.applicationContext
      Events("onBackgroundUploadProgress")
      AsyncFunction("run") { config: Map<String, Any?>, promise: Promise ->
        BackgroundUploadCoordinator.run(context(), config, { sendEvent("onBackgroundUploadProgress", it) }, promise)
      }
      AsyncFunction("cancel") { localSessionId: String -> BackgroundUploadCoordinator.cancel(context(), localSessionId) }
      AsyncFunction("consumeAuthUpdate") { BackgroundUploadCoordinator.consumeAuthUpdate(context()) }
      AsyncFunction("reconcile") {
        CapturePendingJournal.reconcile(context().filesDir).map { entry ->
          mapOf(
            "sessionId" to entry.sessionId,
            "segmentIndex" to entry.segmentIndex,
            "chunkIndex" to entry.chunkIndex,
            "state" to entry.state.wireValue,
            "videoPath" to entry.videoPath,
            "arEvidencePath" to entry.arEvidencePath,
            "stopOutcome" to entry.stopOutcome,
            "updatedAtMs" to entry.updatedAtMs,
          )
        }
      }
    }
}
