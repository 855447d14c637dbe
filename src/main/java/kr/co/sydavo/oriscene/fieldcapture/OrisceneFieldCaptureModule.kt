/*
 * The field-capture Expo module: registers the field-capture jobs for JavaScript.
 */
package kr.co.sydavo.oriscene.fieldcapture

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class OrisceneFieldCaptureModule : Module() {
  private val context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  // One RTK controller and one sensor batcher per module, ended with it; their callbacks go out as events.
  private val rtk by lazy { RtkController(context) { name, body -> sendEvent(name, body) } }
  private val sensorBatches by lazy { NativeSensorBatchController(context) { batch -> sendEvent("onSensorBatch", batch) } }

  override fun definition() =
    ModuleDefinition {
      Name("OrisceneFieldCapture")

      // Capability probe, RTK GNSS, sensor batches and video inspection.
      Events("onRtkStatusChanged", "onRtkPosition", "onSensorBatch")
      AsyncFunction("rtkCapabilities") { rtk.capabilities() }
      AsyncFunction("rtkConnect") { config: Map<String, Any?> -> rtk.connect(config) }
      AsyncFunction("rtkDisconnect") { rtk.disconnect() }
      AsyncFunction("rtkStartSession") { config: Map<String, Any?> -> rtk.startSession(config) }
      AsyncFunction("rtkStopSession") { rtk.stopSession() }
      AsyncFunction("testNtrip") { config: Map<String, Any?> -> rtk.testNtrip(config) }
      AsyncFunction("sensorBatchStart") { config: Map<String, Any?> -> sensorBatches.start(config) }
      AsyncFunction("sensorBatchStop") { sensorBatches.stop() }
      OnDestroy {
        sensorBatches.stop()
        rtk.destroy()
      }
    }
}
