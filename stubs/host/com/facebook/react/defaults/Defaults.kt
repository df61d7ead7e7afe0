// Stand-in for React Native's default entry point and activity delegate.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled = true
  var releaseLevel = ReleaseLevel.STABLE
}

open class DefaultReactActivityDelegate(activity: ReactActivity, mainComponentName: String, val fabricEnabled: Boolean = false) :
  ReactActivityDelegate(activity, mainComponentName)
