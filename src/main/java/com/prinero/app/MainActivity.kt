package com.prinero.app

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Runs before super.onCreate so the splash screen is registered before the React activity sets
    // up.
    SplashScreenManager.registerOnActivity(this)
    // The system savedInstanceState is deliberately not handed on; the app
    // restores its own state.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this, true, object : DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled){})

  /**
   * Sends the task to the background instead of finishing it. Does nothing
   * when this app is itself the home launcher.
   */
  override fun invokeDefaultOnBackPressed() {
    // Null when no home activity resolves, which then never equals packageName.
    val launcherPackage = packageManager
      .resolveActivity(
        android.content.Intent(android.content.Intent.ACTION_MAIN)
          .addCategory(android.content.Intent.CATEGORY_HOME),
        android.content.pm.PackageManager.MATCH_DEFAULT_ONLY,
      )
      ?.activityInfo
      ?.packageName

    // When this app is the home launcher, back does nothing, so home is never closed.
    if (launcherPackage != packageName) {
      // Above Android 11 the default back handling is used. On 11 and below the task moves to the
      // back, and default handling is used only if that move fails.
      if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.R) {
        super.invokeDefaultOnBackPressed()
      } else if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
    }
  }

}
