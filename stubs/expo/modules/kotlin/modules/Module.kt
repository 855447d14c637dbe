// Stand-in for Expo's Module: a native module, defined through the ModuleDefinition DSL.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) {
    appContext.host.dispatchModuleEvent(this, name, body)
  }
}
