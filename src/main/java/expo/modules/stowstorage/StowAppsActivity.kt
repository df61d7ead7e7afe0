package expo.modules.stowstorage

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

/** The launcher's apps screen, opened by openLauncherApps in its own task; JS renders "apps". */
class StowAppsActivity : ReactActivity() {
  override fun getMainComponentName(): String = "apps"

  // Wrapped like MainActivity so the module sees this activity's lifecycle too.
  override fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegateWrapper(this, true, object : DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled) {})
}
