// Stand-in for React Native's app-side types (its native runtime cannot load on the JVM): the
// application's host, the activity delegate that renders a registered component, and the role of
// JS AppRegistry, which the example and the tests play instead of a JS bundle.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

interface ReactPackage

interface ReactApplication {
  val reactHost: ReactHost
}

class PackageList(application: Application) {
  val packages = ArrayList<ReactPackage>()
}

object ReactNativeApplicationEntryPoint {
  // The real one loads the native libraries, which do not exist here.
  fun loadReactNative(context: Context) = Unit
}

/**
 * The running React instance: creates the Expo modules that expo-module.config.json lists, as
 * autolinking does, and gives the JS side its reach into them.
 */
class ReactHost(val context: Context) {
  val appContext = AppContext(this)
  private val definitions: Map<Module, ModuleDefinitionData>
  @Volatile var currentActivity: Activity? = null
  /** Module events (sendEvent) and view events (EventDispatcher), in the order JS receives them. */
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()
  val viewEvents = CopyOnWriteArrayList<Triple<View, String, Any?>>()
  private val listeners = CopyOnWriteArrayList<(String, Map<String, Any?>?) -> Unit>()

  init {
    val config = JSONObject(javaClass.classLoader!!.getResource("expo-module.config.json")!!.readText())
    val names = config.getJSONObject("android").getJSONArray("modules")
    definitions = (0 until names.length()).associate {
      val module = Class.forName(names.getString(it)).getDeclaredConstructor().newInstance() as Module
      module.appContext = appContext
      module to module.definition()
    }
  }

  fun module(name: String) = definitions.entries.first { it.value.name == name }.key

  /** JS subscribes to module events, as with addListener. */
  fun addListener(listener: (String, Map<String, Any?>?) -> Unit) = listeners.add(listener)

  fun emit(name: String, body: Map<String, Any?>?) {
    events.add(name to body)
    listeners.forEach { it(name, body) }
  }

  internal fun lifecycle(each: (ModuleDefinitionData) -> Unit) = definitions.values.forEach(each)

  /** Calls a module function as JS does; a promise function returns its Promise to settle later. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val found = requireNotNull(definitions[module(module)]!!.functions[function]) { "No function $function" }
    if (!found.promise) return runBlocking { found.body(args) }
    return Promise().also { promise -> runBlocking { found.body(arrayOf(*args, promise)) } }
  }

  fun <T : View> createView(type: KClass<T>, context: Context): T =
    type.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  fun setProp(view: View, name: String, value: Any?) {
    val props = definitions.values.firstNotNullOf { it.views[view::class] }.props
    requireNotNull(props[name]) { "No prop $name" }(view, value)
  }
}

object AppRegistry {
  internal val components = mutableMapOf<String, (ReactHost, Activity) -> View>()

  fun registerComponent(name: String, component: (ReactHost, Activity) -> View) {
    components[name] = component
  }
}

/** Shows the registered component, and sizes the children of views whose layout React owns. */
class ReactRootView(activity: Activity, host: ReactHost, val componentName: String?) : FrameLayout(activity) {
  init {
    AppRegistry.components[componentName]?.let { addView(it(host, activity)) }
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    yoga(this)
  }

  // Stands in for Yoga: a child of a view that leaves layout to React fills that view.
  private fun yoga(view: View) {
    if (view !is android.view.ViewGroup) return
    val owned = view is expo.modules.kotlin.views.ExpoView && !view.shouldUseAndroidLayout
    for (index in 0 until view.childCount) {
      val child = view.getChildAt(index)
      if (owned) {
        child.measure(MeasureSpec.makeMeasureSpec(view.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(view.height, MeasureSpec.EXACTLY))
        child.layout(0, 0, view.width, view.height)
      }
      yoga(child)
    }
  }
}

open class ReactActivityDelegate(protected val activity: Activity, open val mainComponentName: String?) {
  protected val host get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) = activity.setContentView(ReactRootView(activity, host, mainComponentName))

  open fun onResume() {
    host.currentActivity = activity
  }

  open fun onPause() = Unit

  open fun onDestroy() {
    if (host.currentActivity === activity) host.currentActivity = null
  }

  open fun onNewIntent(intent: Intent) = false
}
