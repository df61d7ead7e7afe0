/*
 * Renders the module's tab, pane and app-grid views inside MainActivity by registering the "main"
 * component, then drives them with synthetic MotionEvents. Results are read from the selected tab
 * labels, the panes' alpha, and the onTabSelect and onGridAction events the host records. Time
 * moves only through advance(), which idles the main looper for the given span. Each test instance
 * uses a scope key of its own, so a tab selection made in one test is never seen in another.
 */
package com.prinero.app

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.react.AppRegistry
import com.prinero.app.device.installApp
import expo.modules.stowstorage.GridApp
import expo.modules.stowstorage.GridArtwork
import expo.modules.stowstorage.StowAppsView
import expo.modules.stowstorage.StowPaneView
import expo.modules.stowstorage.StowTabsView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ViewsTest : HostTest() {
  /**
   * The nanoTime suffix keeps this scope key apart from the keys other tests use.
   */
  private val scope = "scope${System.nanoTime()}"
  private lateinit var tabs: StowTabsView
  private val panes = mutableMapOf<String, StowPaneView>()
  private lateinit var grid: StowAppsView
  /**
   * Holds the time of the last down event, so the move and up events that follow carry the same
   * down time.
   */
  private var downAt = 0L

  private fun show(component: (Activity) -> View) {
    AppRegistry.registerComponent("main") { _, activity -> component(activity) }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Robolectric never reports the app's window as visible, as a device's window manager does.
    (activity.window.decorView.parent as ViewRootImpl).dispatchAppVisibility(true)
    // One second on the main looper lets posted work and timed transitions finish before the test
    // starts touching.
    advance(1_000)
  }

  private fun touch(view: View, action: Int, x: Float, y: Float, afterMs: Long = 0) {
    if (afterMs > 0) advance(afterMs)
    if (action == MotionEvent.ACTION_DOWN) downAt = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, x, y, 0))
  }

  private fun tap(view: View, x: Float, y: Float) {
    touch(view, MotionEvent.ACTION_DOWN, x, y)
    // The up event comes 50 ms after the down, then another 50 ms passes so the tap's results
    // settle.
    touch(view, MotionEvent.ACTION_UP, x, y, 50)
    advance(50)
  }

  /**
   * The same layout as the example's, but in fixed pixels: a 48 px tab strip above a 400 px frame
   * of panes.
   */
  private fun tabsAndPanes(activity: Activity): View {
    tabs = host.createView(StowTabsView::class, activity)
    host.setProp(tabs, "scopeKey", scope)
    host.setProp(tabs, "tabsJson", """[{"id":"a","name":"Apps","route":"apps"},{"id":"f","name":"Files","route":"files"}]""")
    host.setProp(tabs, "selectionJson", """{"id":"a","serial":0}""")
    val frame = FrameLayout(activity)
    for (route in listOf("apps", "files")) {
      panes[route] = host.createView(StowPaneView::class, activity).also { frame.addView(it) }
      host.setProp(panes[route]!!, "scopeKey", scope)
      host.setProp(panes[route]!!, "routeKey", route)
    }
    host.setProp(panes["apps"]!!, "active", true)
    return LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      addView(tabs, LinearLayout.LayoutParams(-1, 48))
      addView(frame, LinearLayout.LayoutParams(-1, 400))
    }
  }

  private fun labels() = tabs.all().filterIsInstance<TextView>()
  private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).all() } } ?: emptyList())
  private fun selected() = labels().single { it.isSelected }.text.toString()
  /**
   * single() fails unless exactly one pane has alpha 1.
   */
  private fun shown() = panes.filterValues { it.alpha == 1f }.keys.single()
  private fun tabEvents() = host.viewEvents.filter { it.second == "onTabSelect" }.map { it.third }

  /**
   * Taps the horizontal centre of the label, at y = 24, the middle of the 48 px strip.
   */
  private fun tapTab(label: String) = labels().first { it.text == label }.let { tap(tabs, it.left + it.width / 2f, 24f) }

  /**
   * Starts at (200, 200) on the pane that is shown, moving halfway through the time and lifting at
   * the end.
   */
  private fun swipe(dx: Float, dy: Float, ms: Long) {
    val pane = panes[shown()]!!
    touch(pane, MotionEvent.ACTION_DOWN, 200f, 200f)
    touch(pane, MotionEvent.ACTION_MOVE, 200f + dx, 200f + dy, ms / 2)
    touch(pane, MotionEvent.ACTION_UP, 200f + dx, 200f + dy, ms / 2)
  }

  @Test
  fun tappingATabSelectsItShowsItsPaneAndTellsJs() {
    show(::tabsAndPanes)
    assertEquals(listOf("Apps", "Files"), labels().map { it.text.toString() })
    tapTab("Files")
    assertEquals("Files", selected())
    assertEquals("files", shown())
    // The tap sends one onTabSelect event with the tab id and a serial of 1.
    assertEquals(listOf(mapOf("id" to "f", "serial" to 1.0)), tabEvents())
  }

  @Test
  fun selectionPropsFollowTheSerialRuleAndTabsPropsTheirLimits() {
    show(::tabsAndPanes)
    tapTab("Files")
    // After the tap raised the serial to 1, a prop with serial 0 is ignored while one with serial
    // 1 is applied. selectTab then changes the pane without sending another onTabSelect event.
    host.setProp(tabs, "selectionJson", """{"id":"a","serial":0}""")
    assertEquals("files", shown())
    host.setProp(tabs, "selectionJson", """{"id":"a","serial":1}""")
    assertEquals("apps", shown())
    call("selectTab", scope, "f")
    assertEquals("files", shown())
    assertEquals(1, tabEvents().size)
    host.setProp(tabs, "tabsJson", "[")
    // A malformed list and a list of 257 tabs are both ignored, so the two labels stay.
    host.setProp(tabs, "tabsJson", (0..256).joinToString(",", "[", "]") { """{"id":"$it"}""" })
    assertEquals(2, labels().size)
    // A palette key that is missing takes its default colour.
    host.setProp(tabs, "paletteJson", """{"text":"#112233","muted":"#445566"}""")
    host.setProp(tabs, "paletteJson", """{"muted":"#00ff00"}""")
    // With Files selected, the unselected Apps label takes the muted green, while Files falls back
    // to the default text colour -1 because the second palette has no "text" key.
    assertEquals(listOf(0xff00ff00.toInt(), -1), labels().map { it.currentTextColor })
  }

  @Test
  fun disabledTabsIgnoreTapsAndSwipes() {
    show(::tabsAndPanes)
    host.setProp(tabs, "disabled", true)
    tapTab("Files")
    swipe(-100f, 0f, 100)
    assertEquals("apps", shown())
  }

  @Test
  fun horizontalSwipesOnThePaneChangeTabsPastTheirThresholds() {
    show(::tabsAndPanes)
    swipe(-30f, 0f, 200) // 30 dp, slow
    assertEquals("apps", shown())
    swipe(-45f, -40f, 100) // horizontal must beat vertical by a fifth
    assertEquals("apps", shown())
    // Fifty units left over 200 ms is far enough to change tabs even at a slow pace.
    swipe(-50f, 0f, 200)
    assertEquals("files", shown())
    swipe(20f, 0f, 20) // 20 dp, fast
    assertEquals("apps", shown())
    swipe(-10f, -200f, 100)
    assertEquals("apps", shown())
  }

  @Test
  fun aPaneAttachedAfterItsRouteWasChosenShowsAtOnce() {
    show(::tabsAndPanes)
    tapTab("Files")
    // The late pane is created with the application context and attached after Files was chosen,
    // yet it shows at once.
    val late = host.createView(StowPaneView::class, app)
    host.setProp(late, "scopeKey", scope)
    host.setProp(late, "routeKey", "files")
    (panes["files"]!!.parent as ViewGroup).apply { removeView(panes["files"]!!); addView(late) }
    assertEquals(1f, late.alpha)
  }

  private fun grid(activity: Activity): View {
    grid = host.createView(StowAppsView::class, activity)
    // Notes and Maps get installed by showGrid, but Gone does not, and Folder has members and no
    // app.
    host.setProp(grid, "itemsJson", """[
      {"id":"com.example.notes","name":"Notes","app":{"packageName":"com.example.notes","name":"Notes"}},
      {"id":"com.example.gone","name":"Gone","app":{"packageName":"com.example.gone","name":"Gone"}},
      {"id":"folder","name":"Folder","members":[{"packageName":"com.example.notes","name":"Notes"}]},
      {"id":"com.example.maps","name":"Maps","app":{"packageName":"com.example.maps","name":"Maps"}}]""")
    return grid
  }

  private fun gridEvents() = host.viewEvents.filter { it.second == "onGridAction" }.map { it.third as Map<*, *> }
  private fun list() = grid.getChildAt(0) as RecyclerView
  /**
   * Gives the centre of the child at that index, in the grid's coordinates.
   */
  private fun cell(index: Int) = list().getChildAt(index).let { floatArrayOf(it.left + it.width / 2f, it.top + it.height / 2f) }
  private fun tapCell(index: Int) = cell(index).let { tap(grid, it[0], it[1]) }

  private fun showGrid() {
    app.installApp("com.example.notes", "Notes")
    app.installApp("com.example.maps", "Maps")
    show(::grid)
  }

  @Test
  fun tappingAnAppLaunchesItOrAsksJsToOpenIt() {
    showGrid()
    assertEquals(listOf("Notes", "Gone", "Folder", "Maps"), grid.all().mapNotNull { it.contentDescription?.toString() })
    tapCell(0)
    // Tapping an installed app launches it. Tapping the missing app or the folder sends an "open"
    // event instead. Once active is false, taps send nothing.
    assertEquals("com.example.notes", started().component!!.packageName)
    tapCell(1)
    tapCell(2)
    assertEquals(listOf(mapOf("type" to "open", "id" to "com.example.gone"), mapOf("type" to "open", "id" to "folder")), gridEvents())
    host.setProp(grid, "active", false)
    tapCell(1)
    assertEquals(2, gridEvents().size)
  }

  @Test
  fun editingTapsManageBadgesRemoveAndBlankSpaceEditsOrEmpties() {
    showGrid()
    // Holding a blank spot for 1 s sends "edit". In editing mode, tapping a cell sends "manage",
    // tapping an app cell's badge sends "remove", tapping the folder's badge sends "manage" for
    // the folder, and tapping blank space sends "empty".
    touch(grid, MotionEvent.ACTION_DOWN, 40f, 300f)
    touch(grid, MotionEvent.ACTION_UP, 40f, 300f, 1_000)
    host.setProp(grid, "editing", true)
    tapCell(0)
    // The badge x is half of the cell width plus 56, minus 2. For a 100 px cell that is 76.
    val badge = list().getChildAt(0).let { (it.width + 56) / 2f - 2 }
    tap(grid, badge, 12f)
    tap(grid, list().getChildAt(2).left + badge, 12f)
    tap(grid, 40f, 300f)
    assertEquals(listOf("edit", "manage", "remove", "manage", "empty"), gridEvents().map { it["type"] })
    assertEquals(listOf(null, "com.example.notes", "com.example.notes", "folder", null), gridEvents().map { it["id"] })
    assertNull(started())
  }

  @Test
  fun draggingACellOverAnotherDropsItThere() {
    showGrid()
    val (x, y) = cell(0).toList()
    touch(grid, MotionEvent.ACTION_DOWN, x, y)
    // The first move comes after a 1 s hold, then eight 10 px steps carry the cell 80 px to the
    // right, over Gone.
    for (step in 1..8) touch(grid, MotionEvent.ACTION_MOVE, x + step * 10, y, if (step == 1) 1_000 else 50)
    touch(grid, MotionEvent.ACTION_UP, x + 80, y, 50)
    advance(1_000)
    val events = gridEvents()
    assertEquals(listOf("begin", "drop", "end"), events.map { it["type"] })
    assertEquals("com.example.notes", events[1]["source"])
    assertEquals("com.example.gone", events[1]["target"])
    // After the drop, Notes sits after Gone and the rest keep their order.
    assertEquals(listOf("com.example.gone", "com.example.notes", "folder", "com.example.maps"), events[1]["order"])
    assertTrue(events[1]["heldMs"] as Double >= 0)
  }

  @Test
  fun aDragThatHoversNothingEndsThenAsksToManage() {
    showGrid()
    val (x, y) = cell(0).toList()
    touch(grid, MotionEvent.ACTION_DOWN, x, y)
    // A 1 s hold released without moving sends begin, end and then manage.
    touch(grid, MotionEvent.ACTION_UP, x, y, 1_000)
    advance(1_000)
    assertEquals(listOf("begin", "end", "manage"), gridEvents().map { it["type"] })
  }

  @Test
  fun gridPropsShapeTheListAndIconsAreRequestedForVisibleTiles() {
    // Emptying the shared bitmap cache means the later check can only pass on an icon loaded by
    // this test.
    GridArtwork.bitmaps.evictAll()
    showGrid()
    assertEquals(4, (list().layoutManager as GridLayoutManager).spanCount)
    val key = GridArtwork.key(GridApp("com.example.maps", "Maps", "0"), 56)
    // The icon loads off the main thread, so this waits up to 51 times, sleeping 100 ms and idling
    // the looper 10 ms between checks.
    for (attempt in 0..50) if (GridArtwork.bitmaps[key] == null) { Thread.sleep(100); advance(10) }
    assertNotNull(GridArtwork.bitmaps[key])
    host.setProp(grid, "itemsJson", "{")
    // A malformed list and a list of 2,001 items are both ignored, so the adapter keeps its four
    // items.
    host.setProp(grid, "itemsJson", (0..2000).joinToString(",", "[", "]") { """{"id":"$it"}""" })
    assertEquals(4, list().adapter!!.itemCount)
    host.setProp(grid, "itemsJson", (0..59).joinToString(",", "[", "]") { """{"id":"$it","name":"$it"}""" })
    host.setProp(grid, "initialOffset", 200.0)
    advance(100)
    // initialOffset scrolls to 200, and changing resetKey from "a" to "b" scrolls back to 0.
    assertEquals(200, list().computeVerticalScrollOffset())
    host.setProp(grid, "resetKey", "a")
    host.setProp(grid, "resetKey", "b")
    advance(100)
    assertEquals(0, list().computeVerticalScrollOffset())
    host.setProp(grid, "textOnly", true)
    advance(100)
    // In text-only mode the grid uses one column instead of four.
    assertEquals(1, (list().layoutManager as GridLayoutManager).spanCount)
  }
}
