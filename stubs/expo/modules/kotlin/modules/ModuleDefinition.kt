// Stand-in for Expo's module definition DSL: it records a module's name, functions, views (with their
// props, events and teardown), events and activity lifecycle handlers, for the host to use by name.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Converts a JavaScript value to the Kotlin type a function or prop declares. */
fun convertArgument(value: Any?, type: KType): Any? =
  when {
    value == null -> null
    // A value that is not a number passes through unchanged, with no check against the declared
    // type, and a number declared as any other type stays as it is; Expo's converters reject a
    // value they cannot convert to the declared type.
    value !is Number -> value
    type.classifier == Int::class -> value.toInt()
    type.classifier == Long::class -> value.toLong()
    type.classifier == Float::class -> value.toFloat()
    type.classifier == Double::class -> value.toDouble()
    else -> value
  }

class FunctionDefinition(private val types: List<KType>, private val body: Function<Any?>) {
  /** Calls the body with `args` converted; a trailing Promise parameter gets `promise`. */
  fun invoke(args: List<Any?>, promise: Promise) {
    val takesPromise = types.lastOrNull()?.classifier == Promise::class
    try {
      val declared = if (takesPromise) types.dropLast(1) else types
      // A missing argument becomes null here, whereas Expo rejects a call that brings fewer
      // arguments than the function requires.
      val converted = declared.mapIndexed { i, type -> convertArgument(args.getOrNull(i), type) }
      val all = if (takesPromise) converted + promise else converted
      val result =
        when (all.size) {
          0 -> (body as () -> Any?)()
          1 -> (body as (Any?) -> Any?)(all[0])
          2 -> (body as (Any?, Any?) -> Any?)(all[0], all[1])
          3 -> (body as (Any?, Any?, Any?) -> Any?)(all[0], all[1], all[2])
          else -> throw IllegalArgumentException("Too many arguments")
        }
      if (!takesPromise) promise.resolve(if (result == Unit) null else result)
    } catch (e: CodedException) {
      promise.reject(e.code, e.message, e)
    } catch (e: Exception) {
      promise.reject("ERR_UNEXPECTED", e.message ?: e.toString(), e)
    }
  }
}

open class FunctionsBuilder {
  val functions = mutableMapOf<String, FunctionDefinition>()

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = FunctionDefinition(emptyList(), body)
  }

  inline fun <reified P0> AsyncFunction(name: String, noinline body: (P0) -> Any?) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>()), body as Function<Any?>)
  }

  inline fun <reified P0, reified P1> AsyncFunction(name: String, noinline body: (P0, P1) -> Any?) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>(), typeOf<P1>()), body as Function<Any?>)
  }

  inline fun <reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2) -> Any?,
  ) {
    functions[name] =
      FunctionDefinition(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), body as Function<Any?>)
  }
}

class PropDefinition(val type: KType, val setter: (android.view.View, Any?) -> Unit)

class ViewDefinition<V : android.view.View>(
  val viewClass: KClass<V>,
  val props: Map<String, PropDefinition>,
  val eventNames: List<String>,
  val functions: Map<String, FunctionDefinition>,
  private val onViewDestroys: ((V) -> Unit)?,
) {
  fun create(context: Context, appContext: AppContext): V =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  fun setProp(view: android.view.View, name: String, value: Any?) {
    val prop = props[name] ?: throw IllegalArgumentException("${viewClass.simpleName} has no prop $name")
    prop.setter(view, convertArgument(value, prop.type))
  }

  fun destroy(view: android.view.View) {
    onViewDestroys?.invoke(view as V)
  }
}

class ViewDefinitionBuilder<V : android.view.View>(private val viewClass: KClass<V>) : FunctionsBuilder() {
  val props = mutableMapOf<String, PropDefinition>()
  private val eventNames = mutableListOf<String>()
  private var onViewDestroys: ((V) -> Unit)? = null

  inline fun <reified T> Prop(name: String, noinline body: (V, T) -> Unit) {
    props[name] = PropDefinition(typeOf<T>()) { view, value -> body(view as V, value as T) }
  }

  fun Events(vararg names: String) {
    eventNames += names
  }

  fun OnViewDestroys(body: (V) -> Unit) {
    onViewDestroys = body
  }

  fun build() = ViewDefinition(viewClass, props.toMap(), eventNames.toList(), functions.toMap(), onViewDestroys)
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, FunctionDefinition>,
  val views: List<ViewDefinition<*>>,
  val eventNames: List<String>,
  val onActivityEntersForeground: List<() -> Unit>,
  val onActivityEntersBackground: List<() -> Unit>,
  val onActivityDestroys: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
)

class ModuleDefinitionBuilder : FunctionsBuilder() {
  private var name: String? = null
  private val views = mutableListOf<ViewDefinition<*>>()
  private val eventNames = mutableListOf<String>()
  private val foreground = mutableListOf<() -> Unit>()
  private val background = mutableListOf<() -> Unit>()
  private val destroys = mutableListOf<() -> Unit>()
  private val moduleDestroys = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun <V : android.view.View> View(viewClass: KClass<V>, block: ViewDefinitionBuilder<V>.() -> Unit) {
    views += ViewDefinitionBuilder(viewClass).apply(block).build()
  }

  fun Events(vararg names: String) {
    eventNames += names
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    foreground += body
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    background += body
  }

  fun OnActivityDestroys(body: () -> Unit) {
    destroys += body
  }

  fun OnDestroy(body: () -> Unit) {
    moduleDestroys += body
  }

  fun build() =
    ModuleDefinitionData(
      name ?: throw IllegalStateException("A module needs a Name"),
      functions.toMap(),
      views.toList(),
      eventNames.toList(),
      foreground.toList(),
      background.toList(),
      destroys.toList(),
      moduleDestroys.toList(),
    )
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
