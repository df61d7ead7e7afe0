/*
 * A full-size pane that stays invisible and hidden from accessibility until it is selected. While
 * selected, it decides whether a one-finger touch becomes a horizontal swipe that asks the tab bar
 * to change tabs. dispatchTouchEvent records the start point and time on down and resets state on
 * up or cancel. classify, called from both the intercept and touch handlers on move, settles the
 * gesture only once. onTouchEvent turns an owned swipe into StowNavigation.swipe on up.
 */
package expo.modules.stowstorage

import android.content.Context
import android.graphics.Rect
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.HorizontalScrollView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.uimanager.PointerEvents
import com.facebook.react.uimanager.ReactPointerEventsView
import com.facebook.react.uimanager.events.NativeGestureUtil
import com.facebook.react.views.scroll.ReactScrollView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

class StowPaneView(context: Context, appContext: AppContext) : ExpoView(context, appContext), ReactPointerEventsView {
  var scope: String = ""
    private set
  var route: String = ""
    private set
  var swipeEnabled: Boolean = true
  private val density = resources.displayMetrics.density
  private var paneActive = false
  private var startX = 0f
  private var startY = 0f
  private var startedAt = 0L
  private var gesture = 0 // 0 undecided, 1 owned, 2 released
  private var nativeGesture = false

  /**
   * Searches the whole subtree, so any nested StowAppsView that reports a block stops tab swipes.
   */
  private fun tabSwipeBlocked(view: View): Boolean = when (view) {
    is StowAppsView -> view.getTabSwipeBlocked()
    is ViewGroup -> (0 until view.childCount).any { tabSwipeBlocked(view.getChildAt(it)) }
    else -> false
  }

  private fun appNativeGesture(view: View): Boolean = when (view) {
    is StowAppsView -> view.getHandlingNativeGesture()
    is ViewGroup -> (0 until view.childCount).any { appNativeGesture(view.getChildAt(it)) }
    else -> false
  }

  /**
   * Hit-tests the point through visible children, topmost first, converting it into each child's
   * space. A horizontal scroller or text field under the finger keeps the gesture for itself.
   */
  private fun ownsHorizontalTouch(view: View, x: Float, y: Float): Boolean {
    if (view.visibility != View.VISIBLE || view.alpha == 0f) return false
    if (view is HorizontalScrollView || view is EditText) return true
    if (view is ViewGroup) {
      for (index in view.childCount - 1 downTo 0) {
        val child = view.getChildAt(index)
        val childX = x + view.scrollX - child.left - child.translationX
        val childY = y + view.scrollY - child.top - child.translationY
        if (childX >= 0 && childY >= 0 && childX < child.width && childY < child.height) {
          if (ownsHorizontalTouch(child, childX, childY)) return true
        }
      }
    }
    return false
  }

  override fun requestDisallowInterceptTouchEvent(disallow: Boolean) {
    // Early in an undecided gesture, children cannot keep the pane from
    // claiming a horizontal swipe.
    if (disallow && paneActive && swipeEnabled && gesture == 0 &&
      SystemClock.uptimeMillis() - startedAt < 350 && (route != "apps" || !tabSwipeBlocked(this))
    ) return
    super.requestDisallowInterceptTouchEvent(disallow)
  }

  /**
   * Called on down so a list still flinging from an earlier touch stops under the new one.
   */
  private fun stopMomentum(view: View) {
    when (view) {
      is RecyclerView -> view.stopScroll()
      is ReactScrollView -> {
        view.flingAnimator.cancel()
        view.abortAnimation()
      }
      is ViewGroup -> for (index in 0 until view.childCount) stopMomentum(view.getChildAt(index))
    }
  }

  init {
    // Hidden until showSelected(true) runs.
    alpha = 0f
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
  }

  /**
   * Runs only while undecided. More than one finger, a gesture older than 350 ms, or a blocked
   * apps route releases the gesture.
   */
  private fun classify(event: MotionEvent) {
    if (gesture != 0) return
    if (!swipeEnabled || event.pointerCount != 1 || event.eventTime - startedAt >= 350 ||
      (route == "apps" && tabSwipeBlocked(this))
    ) {
      gesture = 2
      return
    }
    // Distances are in dp, so the thresholds do not depend on screen density.
    val dx = kotlin.math.abs(event.x - startX) / density
    val dy = kotlin.math.abs(event.y - startY) / density
    // A mostly vertical drag releases the gesture, so it never changes tabs.
    if (dy >= 12 && dy >= dx) {
      gesture = 2
      return
    }
    // Owning needs 12 dp and a 20% horizontal lead. For example, dx 15 and dy 13 stay undecided
    // because 15 is not above 15.6, while dx 20 and dy 10 are owned.
    if (dx >= 12 && dx > dy * 1.2) {
      gesture = 1
      nativeGesture = true
      NativeGestureUtil.notifyNativeGestureStarted(this, event)
    }
  }

  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    if (event.actionMasked == MotionEvent.ACTION_MOVE) classify(event)
    // Intercepts only an owned gesture, after which the children get a cancel and the moves come
    // here.
    return paneActive && gesture == 1
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (!paneActive) return false
    if (event.actionMasked == MotionEvent.ACTION_MOVE) classify(event)
    if (event.actionMasked == MotionEvent.ACTION_UP && gesture == 1 && swipeEnabled) {
      val dx = (event.x - startX) / density
      // Speed is in dp per second, and at least 1 ms avoids dividing by zero. For example, 30 dp
      // in 40 ms gives 750, which passes because it is at least 18 dp and 600 dp/s. A slower drag
      // needs 44 dp.
      val velocity = kotlin.math.abs(dx) * 1_000 / (event.eventTime - startedAt).coerceAtLeast(1)
      if (kotlin.math.abs(dx) >= 44 || (kotlin.math.abs(dx) >= 18 && velocity >= 600)) StowNavigation.swipe(scope, dx.toDouble())
    }
    // Consumes every event while active, so the rest of the gesture stays here.
    return true
  }

  override fun getPointerEvents(): PointerEvents = if (paneActive) PointerEvents.AUTO else PointerEvents.NONE

  fun updateScope(value: String) {
    if (scope == value) return
    StowNavigation.unregister(this)
    scope = value
    StowNavigation.register(this)
  }

  fun updateRoute(value: String) {
    if (route == value) return
    StowNavigation.unregister(this)
    route = value
    StowNavigation.register(this)
  }

  fun setActive(active: Boolean) {
    // Activation through props counts only when the bar allows it for this route.
    if (active && StowNavigation.allowsProps(scope, route)) {
      StowNavigation.selectRoute(scope, route)
      showSelected(true)
      return
    }
    // A deactivation is ignored while the registry still has this route chosen.
    if (StowNavigation.chosen(scope) != route) showSelected(false)
  }

  private fun dismissSearchFocus(event: MotionEvent? = null) {
    // A touch inside the focused field keeps its focus and keyboard.
    val field = findFocus() as? EditText ?: return
    event?.let {
      val bounds = Rect()
      if (field.getGlobalVisibleRect(bounds) && bounds.contains(it.rawX.toInt(), it.rawY.toInt())) return
    }
    // The pane takes focus before the field clears its own.
    isFocusableInTouchMode = true
    requestFocus()
    field.clearFocus()
    val input = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    input?.hideSoftInputFromWindow(field.windowToken, 0)
  }

  fun showSelected(active: Boolean) {
    if (paneActive == active) return
    // Leaving the selected state drops any text focus and the keyboard.
    if (!active && paneActive) dismissSearchFocus()
    paneActive = active
    alpha = if (active) 1f else 0f
    importantForAccessibility = if (active) IMPORTANT_FOR_ACCESSIBILITY_AUTO else IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    StowNavigation.register(this)
  }

  override fun onDetachedFromWindow() {
    StowNavigation.unregister(this)
    super.onDetachedFromWindow()
  }

  /**
   * Always takes the full size offered by the parent.
   */
  override fun onMeasure(w: Int, h: Int) {
    setMeasuredDimension(MeasureSpec.getSize(w), MeasureSpec.getSize(h))
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) = Unit

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    // Inactive panes reject every touch, so a hidden pane never reacts.
    if (!paneActive) return false
    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
      dismissSearchFocus(event)
      stopMomentum(this)
      startX = event.x
      startY = event.y
      startedAt = event.eventTime
      // Starting over a horizontal scroller or text field releases the gesture at once.
      gesture = if (ownsHorizontalTouch(this, event.x, event.y)) 2 else 0
      nativeGesture = false
    }
    // A second finger releases the gesture.
    if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) gesture = 2
    val handled = super.dispatchTouchEvent(event)
    // On the apps route, a native gesture handled inside StowAppsView is reported once for this
    // pane.
    if (route == "apps" && !nativeGesture && event.actionMasked == MotionEvent.ACTION_MOVE && appNativeGesture(this)) {
      nativeGesture = true
      NativeGestureUtil.notifyNativeGestureStarted(this, event)
    }
    // Ends any reported native gesture and resets for the next touch.
    if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
      if (nativeGesture) NativeGestureUtil.notifyNativeGestureEnded(this, event)
      nativeGesture = false
      gesture = 0
    }
    return handled
  }
}
