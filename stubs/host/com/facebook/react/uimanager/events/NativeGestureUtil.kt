// Stand-in for React Native's NativeGestureUtil: it tells JS touch handling that a native view took
// the gesture; no JS touch handling runs here, so there is nobody to tell.
package com.facebook.react.uimanager.events

import android.view.MotionEvent
import android.view.View

object NativeGestureUtil {
  fun notifyNativeGestureStarted(view: View, event: MotionEvent) = Unit
  fun notifyNativeGestureEnded(view: View, event: MotionEvent) = Unit
}
