/*
 * The field-capture Expo module: registers the field-capture jobs for JavaScript.
 */
package kr.co.sydavo.oriscene.fieldcapture

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class OrisceneFieldCaptureModule : Module() {
  override fun definition() =
    ModuleDefinition {
      Name("OrisceneFieldCapture")
    }
}
