// Stand-in for React Native's scroll view: a ScrollView with the fling animator that callers stop.
package com.facebook.react.views.scroll

import android.animation.ValueAnimator
import android.content.Context
import android.widget.ScrollView

open class ReactScrollView(context: Context) : ScrollView(context) {
  val flingAnimator: ValueAnimator = ValueAnimator.ofInt(0, 0)

  // A fling of zero speed replaces the running one, which stops the scroller.
  fun abortAnimation() = fling(0)
}
