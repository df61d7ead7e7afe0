// Stand-in for Expo's app-side entry points (the Expo runtime cannot load on the JVM): the host
// factory, the activity delegate wrapper that hands the activity's lifecycle to the modules, and
// the application lifecycle dispatcher, which has no Expo package listening here.
package expo.modules

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>) = ReactHost(context)
}

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) = Unit
  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override val mainComponentName get() = delegate.mainComponentName

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() {
    delegate.onResume()
    host.lifecycle { it.onForeground?.invoke() }
  }

  override fun onPause() {
    delegate.onPause()
    host.lifecycle { it.onBackground?.invoke() }
  }

  override fun onNewIntent(intent: Intent): Boolean {
    host.lifecycle { it.onNewIntent?.invoke(intent) }
    return delegate.onNewIntent(intent)
  }

  override fun onDestroy() {
    host.lifecycle { it.onDestroy?.invoke() }
    delegate.onDestroy()
  }
}
