/*
 * A horizontally scrolling row of text tabs that keeps one selected tab in step with both incoming
 * props and StowNavigation's chosen route for a scope. setTabs turns a JSON array into Label
 * children, and setSelection applies a JSON selection that carries a serial. Local taps and swipes
 * go through selectId, which raises nativeSerial and later emits onTabSelect with that serial.
 * acknowledgedSerial holds the newest serial accepted back from setSelection. Older serials are
 * dropped, and allowsProps only passes the selected route while a local change is still
 * unanswered. refresh repaints every label from tabs, selected and disabled.
 */
package expo.modules.stowstorage

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Gravity
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import org.json.JSONArray
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class StowTabsView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  override val shouldUseAndroidLayout = true
  private val onTabSelect by EventDispatcher<Map<String, Any>>()
  private val density = resources.displayMetrics.density
  private val scroll = HorizontalScrollView(context)
  private val row = LinearLayout(context)
  private var tabs = listOf<Tab>()
  private var json = ""
  private var scope = ""
  private var selected = ""
  private var disabled = false
  /**
   * nativeSerial counts selections started here; acknowledgedSerial is the highest serial accepted
   * through setSelection.
   */
  private var nativeSerial = 0L
  private var acknowledgedSerial = 0L
  private var ink = Color.WHITE
  private var muted = Color.GRAY

  init {
    scroll.isHorizontalScrollBarEnabled = false
    scroll.overScrollMode = HorizontalScrollView.OVER_SCROLL_NEVER
    row.orientation = LinearLayout.HORIZONTAL
    scroll.addView(row, LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT,
      LinearLayout.LayoutParams.MATCH_PARENT,
    ))
    addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
  }

  fun setScope(value: String) {
    if (scope == value) return
    // The bar moves from the old scope's registration to the new one. Both serials restart at zero
    // so a count built up under the old scope cannot make setSelection reject the new scope's
    // serials.
    StowNavigation.unregisterBar(scope, this)
    scope = value
    nativeSerial = 0
    acknowledgedSerial = 0
    StowNavigation.registerBar(scope, this)
  }

  fun setTabs(value: String) {
    // An unchanged string skips rebuilding. Invalid JSON or more than 256 entries returns early
    // and leaves the current tabs in place.
    if (json == value) return
    val array = try { JSONArray(value) } catch (_: Exception) { return }
    if (array.length() > 256) return
    val next = ArrayList<Tab>()
    for (index in 0 until array.length()) {
      // Entries that are not objects are skipped. Missing fields become empty strings through
      // optString.
      val item = array.optJSONObject(index) ?: continue
      next.add(Tab(item.optString("id"), item.optString("name"), item.optString("route")))
    }
    json = value
    tabs = next
    // Children are rebuilt in tabs order, so child index equals tab index, which refresh depends
    // on.
    row.removeAllViews()
    tabs.forEachIndexed { index, tab ->
      val label = Label().apply {
        text = tab.label
        contentDescription = tab.label
        textSize = 14f
        gravity = Gravity.CENTER_VERTICAL
        maxWidth = (150 * density).toInt()
        isSingleLine = true
        isClickable = true
        isFocusable = true
        minimumHeight = (44 * density).toInt()
        setPadding(0, 0, 0, 0)
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.MATCH_PARENT,
        ).apply {
          // Only the last tab has no trailing gap; at density 2 every other tab gets a 32px right
          // margin.
          rightMargin = if (index == tabs.lastIndex) 0 else (16 * density).toInt()
        }
        // Taps do nothing while disabled. Otherwise they select and emit an event.
        setOnClickListener { if (!disabled) selectId(tab.id, true) }
      }
      row.addView(label)
    }
    refresh()
  }

  fun setSelection(value: String) {
    val selection = try { JSONObject(value) } catch (_: Exception) { return }
    val serial = selection.optLong("serial")
    // A serial below nativeSerial is an older reply overtaken by a local change; for example,
    // after two taps (nativeSerial 2) an incoming serial 1 is ignored. Equal or higher serials are
    // accepted.
    if (serial < nativeSerial) return
    acknowledgedSerial = serial
    val next = selection.optString("id")
    if (selected != next) {
      selected = next
      refresh()
    }
    // An id matching no tab is still stored as selected, but navigation is left alone.
    val tab = tabs.firstOrNull { it.id == selected } ?: return
    if (StowNavigation.chosen(scope) != tab.route) StowNavigation.selectRoute(scope, tab.route)
  }

  fun setDisabled(value: Boolean) {
    disabled = value
    // Children are updated directly here instead of through refresh.
    for (index in 0 until row.childCount) row.getChildAt(index).isEnabled = !value
  }

  fun setPalette(text: String, mutedText: String) {
    try {
      ink = Color.parseColor(text)
      muted = Color.parseColor(mutedText)
    } catch (_: Exception) {
      // Colors that fail to parse leave the remaining palette unchanged.
    }
    refresh()
  }

  private fun refresh() {
    for (index in tabs.indices) {
      // A child that is missing or not a Label is skipped instead of failing the cast.
      val label = row.getChildAt(index) as? Label ?: continue
      label.isEnabled = !disabled
      label.isSelected = tabs[index].id == selected
      label.setTextColor(if (label.isSelected) ink else muted)
      label.invalidate()
    }
  }

  fun selectId(id: String, emit: Boolean): Boolean {
    // Returns false for an unknown id and true otherwise, including when the tab is already
    // selected. With emit false, neither serials nor events change.
    val tab = tabs.firstOrNull { it.id == id } ?: return false
    if (selected == id) return true
    if (emit) nativeSerial += 1
    selected = id
    refresh()
    if (StowNavigation.chosen(scope) != tab.route) StowNavigation.selectRoute(scope, tab.route)
    if (emit) {
      // The serial is captured so the deferred check can tell whether a newer local selection
      // followed.
      val serial = nativeSerial
      // The active tab updates immediately, but the event waits for the next
      // animation frame and a following post. It is dropped if the view was
      // detached or the selection changed in the meantime.
      postOnAnimation { post {
        if (isAttachedToWindow && selected == id && nativeSerial == serial) {
          onTabSelect(mapOf("id" to id, "serial" to serial.toDouble()))
        }
      } }
    }
    return true
  }

  fun allowsProps(route: String): Boolean {
    // While a local selection is unanswered, only the selected tab's route passes. For example,
    // after one tap (nativeSerial 1, acknowledged 0) other routes get false until setSelection
    // arrives with serial 1 or more.
    if (acknowledgedSerial < nativeSerial) return tabs.firstOrNull { it.id == selected }?.route == route
    return true
  }

  fun swipe(dx: Double): Boolean {
    if (disabled || tabs.isEmpty()) return false
    val from = tabs.indexOfFirst { it.id == selected }
    if (from < 0) return false
    // Negative dx moves to the next tab; zero or positive moves to the previous one. At either end
    // coerceIn keeps the index, so the call returns true with no change.
    val direction = if (dx < 0) 1 else -1
    val to = (from + direction).coerceIn(0, tabs.lastIndex)
    if (to == from) return true
    return selectId(tabs[to].id, true)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    StowNavigation.registerBar(scope, this)
  }

  override fun onDetachedFromWindow() {
    StowNavigation.unregisterBar(scope, this)
    super.onDetachedFromWindow()
  }

  override fun onMeasure(widthSpec: Int, heightSpec: Int) {
    // The spec sizes are taken whatever their mode, and the scroll view is forced to exactly that
    // size.
    setMeasuredDimension(
      MeasureSpec.getSize(widthSpec),
      MeasureSpec.getSize(heightSpec),
    )
    scroll.measure(
      MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY),
    )
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) = scroll.layout(0, 0, right - left, bottom - top)

  private data class Tab(val id: String, val label: String, val route: String)

  private inner class Label : TextView(this@StowTabsView.context) {
    val line = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
      super.onDraw(canvas)
      // A selected label draws a 2dp-high underline in the ink color along its bottom edge.
      if (isSelected) {
        line.color = ink
        canvas.drawRect(0f, height - 2 * density, width.toFloat(), height.toFloat(), line)
      }
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
      super.onInitializeAccessibilityNodeInfo(info)
      // Accessibility services see each tab as a button and get its selected state.
      info.className = Button::class.java.name
      info.isSelected = isSelected
    }
  }
}
