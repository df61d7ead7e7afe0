// Stand-in for Expo's splash screen: there is no splash screen to keep on screen here.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) = Unit
}
