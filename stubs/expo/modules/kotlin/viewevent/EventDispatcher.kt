// Stand-in for Expo's EventDispatcher: a view's event, named after the property it is delegated to,
// sent through the host, which delivers it only when the view's definition declares that name.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher<T> {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): ViewEventCallback<T> =
    ViewEventCallback(property.name, thisRef)
}

class ViewEventCallback<T>(private val name: String, private val view: ExpoView) {
  operator fun invoke(arg: T) {
    view.appContext.host.dispatchViewEvent(view, name, arg)
  }
}
