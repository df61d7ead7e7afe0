// Stand-in for Expo's native view base: a LinearLayout that keeps its AppContext. Where
// shouldUseAndroidLayout is false, React (here the stand-in root view) lays out its children.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

abstract class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  open val shouldUseAndroidLayout = false
}
