// Stand-in for React Native's ReactHost, the host program that runs the JavaScript bundle. The bundle is
// not part of this project, so the host does its part through plain calls: it is built from the package
// list, holds each Expo module by its JS name, calls a module function by name (with a Promise where the
// function takes one), creates a module's views, sets their props by name, hands what a view or module
// sends to its listeners, and forwards the activity's foreground, background and destroy to every module.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.view.View
import expo.modules.ExpoModulesPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.HostPromise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.ViewDefinition

class ReactHost(val context: Context, val packages: List<ReactPackage>) {
  /** One event as JavaScript would receive it: from a view or from a module. */
  data class Event(val source: Any, val name: String, val payload: Any?)

  class ModuleHolder(val module: Module, val definition: ModuleDefinitionData)

  val appContext = AppContext(this, context)
  var currentActivity: Activity? = null
    private set
  /** The component the activity started, as AppRegistry would run it. */
  var surfaceComponent: String? = null
    private set
  val listeners = mutableListOf<(Event) -> Unit>()

  val modules: Map<String, ModuleHolder> =
    packages.filterIsInstance<ExpoModulesPackage>().flatMap { it.modules }.map { moduleClass ->
      val module = moduleClass.getDeclaredConstructor().newInstance()
      module.appContext = appContext
      ModuleHolder(module, module.definition())
    }.associateBy { it.definition.name }

  private val viewOwners = mutableMapOf<View, ViewDefinition<*>>()

  fun module(name: String): ModuleHolder =
    modules[name] ?: throw IllegalArgumentException("No module named $name")

  fun startSurface(activity: Activity?, component: String) {
    currentActivity = activity
    surfaceComponent = component
  }

  /** Calls `function` of module `moduleName` as JavaScript would; the promise settles with its result. */
  fun call(moduleName: String, function: String, vararg args: Any?): HostPromise {
    val promise = HostPromise()
    val definition = module(moduleName).definition.functions[function]
      ?: throw IllegalArgumentException("$moduleName has no function $function")
    definition.invoke(args.toList(), promise)
    return promise
  }

  /** Calls a function that the view's definition declares, on `view`. */
  fun callView(view: View, function: String, vararg args: Any?): HostPromise {
    val promise = HostPromise()
    val definition = ownerOf(view).functions[function]
      ?: throw IllegalArgumentException("${view.javaClass.simpleName} has no function $function")
    definition.invoke(listOf<Any?>(view) + args.toList(), promise)
    return promise
  }

  fun createView(moduleName: String, viewContext: Context = currentActivity ?: context): View {
    val definition = module(moduleName).definition.views.firstOrNull()
      ?: throw IllegalArgumentException("$moduleName has no view")
    val view = definition.create(viewContext, appContext)
    viewOwners[view] = definition
    return view
  }

  fun setProp(view: View, name: String, value: Any?) {
    ownerOf(view).setProp(view, name, value)
  }

  fun destroyView(view: View) {
    viewOwners.remove(view)?.destroy(view)
  }

  /** Delivers a view's event only when its definition declares the name, as the host binds no others. */
  fun dispatchViewEvent(view: View, name: String, payload: Any?) {
    val definition = viewOwners[view] ?: throw IllegalStateException("View is not attached to the host")
    check(name in definition.eventNames) { "Event $name is not declared by ${view.javaClass.simpleName}" }
    emit(Event(view, name, payload))
  }

  fun dispatchModuleEvent(module: Module, name: String, payload: Any?) {
    val holder = modules.values.first { it.module === module }
    check(name in holder.definition.eventNames) { "Event $name is not declared by ${holder.definition.name}" }
    emit(Event(module, name, payload))
  }

  private fun emit(event: Event) {
    listeners.toList().forEach { it(event) }
  }

  private fun ownerOf(view: View): ViewDefinition<*> =
    viewOwners[view] ?: throw IllegalStateException("View is not attached to the host")

  fun onHostResume(activity: Activity?) {
    currentActivity = activity
    modules.values.forEach { holder -> holder.definition.onActivityEntersForeground.forEach { it() } }
  }

  fun onHostPause(activity: Activity?) {
    modules.values.forEach { holder -> holder.definition.onActivityEntersBackground.forEach { it() } }
  }

  fun onHostDestroy(activity: Activity?) {
    modules.values.forEach { holder -> holder.definition.onActivityDestroys.forEach { it() } }
    if (currentActivity === activity) currentActivity = null
  }

  /** Ends the host, as React Native's ReactHost.destroy does: every module's OnDestroy runs. */
  fun destroy() {
    modules.values.forEach { holder -> holder.definition.onDestroy.forEach { it() } }
  }
}
