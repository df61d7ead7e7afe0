// Stand-in for Expo's module base and its definition DSL, as StowStorageModule uses them: the
// definition records names, functions, views and lifecycle hooks for the stand-in host to call.
package expo.modules.kotlin.modules

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KClass

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>?) {
    appContext.host.emit(name, body)
  }
}

@Suppress("UnusedReceiverParameter")
fun Module.ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

/** JS numbers arrive as doubles; a parameter declared Int or Long takes them as such. */
fun convert(value: Any?, type: KClass<*>): Any? = when {
  value !is Number -> value
  type == Int::class -> value.toInt()
  type == Long::class -> value.toLong()
  else -> value.toDouble()
}

@Suppress("UNCHECKED_CAST")
inline fun <reified T> Array<out Any?>.arg(index: Int) = convert(this[index], T::class) as T

class FunctionComponent(val promise: Boolean, val body: suspend (Array<out Any?>) -> Any?) {
  // The stand-in host runs every function on its caller's thread, which is the main one here.
  fun runOnQueue(queue: Queues) = this
}

class ModuleDefinitionData {
  var name = ""
    private set
  val functions = mutableMapOf<String, FunctionComponent>()
  val views = mutableMapOf<KClass<*>, ViewDefinition<*>>()
  var onNewIntent: ((Intent) -> Unit)? = null
  var onForeground: (() -> Unit)? = null
  var onBackground: (() -> Unit)? = null
  var onDestroy: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) = Unit

  fun add(name: String, promise: Boolean, body: suspend (Array<out Any?>) -> Any?) =
    FunctionComponent(promise, body).also { functions[name] = it }

  fun Function(name: String, body: () -> Any?) = add(name, false) { body() }

  fun AsyncFunction(name: String, body: () -> Any?) = add(name, false) { body() }

  inline fun <reified P0> AsyncFunction(name: String, noinline body: (P0) -> Any?) =
    add(name, P0::class == Promise::class) { body(it.arg(0)) }

  inline fun <reified P0, reified P1> AsyncFunction(name: String, noinline body: (P0, P1) -> Any?) =
    add(name, false) { body(it.arg(0), it.arg(1)) }

  inline fun <reified P0, reified P1, reified P2> AsyncFunction(name: String, noinline body: (P0, P1, P2) -> Any?) =
    add(name, false) { body(it.arg(0), it.arg(1), it.arg(2)) }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  fun <T : View> View(type: KClass<T>, body: ViewDefinition<T>.() -> Unit) {
    views[type] = ViewDefinition<T>().apply(body)
  }

  fun OnNewIntent(body: (Intent) -> Unit) { onNewIntent = body }
  fun OnActivityEntersForeground(body: () -> Unit) { onForeground = body }
  fun OnActivityEntersBackground(body: () -> Unit) { onBackground = body }
  fun OnDestroy(body: () -> Unit) { onDestroy = body }
}

class AsyncFunctionBuilder(val owner: ModuleDefinitionData, val name: String) {
  inline infix fun <reified P0> Coroutine(noinline body: suspend (P0) -> Any?) =
    owner.add(name, false) { body(it.arg(0)) }

  inline infix fun <reified P0, reified P1> Coroutine(noinline body: suspend (P0, P1) -> Any?) =
    owner.add(name, false) { body(it.arg(0), it.arg(1)) }
}

class ViewDefinition<T : View> {
  val props = mutableMapOf<String, (View, Any?) -> Unit>()

  fun Events(vararg names: String) = Unit

  @Suppress("UNCHECKED_CAST")
  inline fun <reified P> Prop(name: String, noinline body: (view: T, value: P) -> Unit) {
    props[name] = { view, value -> body(view as T, convert(value, P::class) as P) }
  }

  // Children of a group view are laid out by React; nothing more is configured here.
  fun <G : ViewGroup> GroupView(body: () -> Unit) = Unit
}
