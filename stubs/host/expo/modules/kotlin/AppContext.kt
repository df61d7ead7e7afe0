// Stand-in for Expo's AppContext and Promise: what a module reaches of its React host.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost

class AppContext(val host: ReactHost) {
  val reactContext: Context? get() = host.context
  val currentActivity: Activity? get() = host.currentActivity
}

/** Settles once; the JS side reads the outcome. */
class Promise {
  @Volatile var settled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  fun resolve(value: Any?) = settle { this.value = value }

  fun reject(code: String, message: String?, cause: Throwable?) = settle {
    this.code = code
    this.message = message
  }

  @Synchronized private fun settle(outcome: () -> Unit) {
    if (!settled) outcome()
    settled = true
  }
}
