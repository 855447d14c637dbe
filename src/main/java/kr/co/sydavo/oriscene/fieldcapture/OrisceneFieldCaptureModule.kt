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
      Events("onBackgroundUploadProgress", "onRtkStatusChanged", "onRtkPosition", "onSensorBatch")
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

      // Capability probe, RTK GNSS, sensor batches and video inspection: one RTK controller and one sensor
      // batcher per module, ended with it; their callbacks go out as module events.
      val rtk = RtkController(context()) { name, body -> sendEvent(name, body) }
      val sensorBatches = NativeSensorBatchController(context()) { sendEvent("onSensorBatch", it) }
      AsyncFunction("probe") { promise: Promise ->
        ArCoreCapabilityProbe.probe(context()) { result ->
          promise.resolve(mapOf(
            "arCoreAvailable" to result.arCoreAvailable,
            "runtimeAvailable" to result.runtimeAvailable,
            "depthAvailable" to result.depthAvailable,
          ))
        }
      }
      AsyncFunction("rtkCapabilities") { rtk.capabilities() }
      AsyncFunction("rtkConnect") { config: Map<String, Any?> -> rtk.connect(config) }
      AsyncFunction("rtkDisconnect") { rtk.disconnect() }
      AsyncFunction("rtkStartSession") { config: Map<String, Any?> -> rtk.startSession(config) }
      AsyncFunction("rtkStopSession") { rtk.stopSession() }
      AsyncFunction("testNtrip") { config: Map<String, Any?> -> rtk.testNtrip(config) }
      AsyncFunction("sensorBatchStart") { config: Map<String, Any?> -> sensorBatches.start(config) }
      AsyncFunction("sensorBatchStop") { sensorBatches.stop() }
      AsyncFunction("inspectVideoEvidenceUri") { uri: String -> inspectVideoEvidenceUri(context(), uri).toMap() }
      OnDestroy {
        sensorBatches.stop()
        rtk.destroy()
      }
    }
}
