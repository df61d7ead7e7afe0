// Stand-in for Expo's view event dispatcher: the property's name is the event's name, and the
// payload goes to the JS side through the view's host.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher<T> {
  operator fun getValue(view: ExpoView, property: KProperty<*>): (T) -> Unit =
    { payload -> view.appContext.host.viewEvents.add(Triple(view, property.name, payload)) }
}
