// The start: runs the app in Robolectric, its host here. This file plays the part of the JS bundle
// and no more: it registers the components "main" and "apps", which render with the module's views,
// then prints what the window holds and what a few module calls return.
package com.prinero.app.example

import android.app.Activity
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.react.AppRegistry
import com.facebook.react.ReactHost
import com.facebook.react.ReactRootView
import com.prinero.app.MainActivity
import com.prinero.app.device.installApp
import expo.modules.stowstorage.StowAppsActivity
import expo.modules.stowstorage.StowAppsView
import expo.modules.stowstorage.StowPaneView
import expo.modules.stowstorage.StowTabsView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs under Robolectric so the application, its React host and the module all exist in the JVM.
 * The single test method prints what it finds and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    // The apps are installed and both components registered before any activity is built, so they
    // are already in place when MainActivity and later StowAppsActivity show their root views.
    val app = RuntimeEnvironment.getApplication()
    app.installApp("com.example.notes", "Notes")
    app.installApp("com.example.camera", "Camera")
    // The label is a single space. LauncherTest shows the catalogue then builds a label from the
    // package name ("notes_app" becomes "Notes app"), so this app should print as "Weather app".
    app.installApp("com.example.weather_app", " ")
    // Creating Documents gives listFiles on the primary root at least one entry to print.
    File(Environment.getExternalStorageDirectory(), "Documents").mkdirs()
    AppRegistry.registerComponent("main", ::main)
    AppRegistry.registerComponent("apps") { host, activity -> grid(host, activity) }

    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Idling the main looper runs the work posted during setup, so the window holds its views
    // before describe walks it.
    shadowOf(Looper.getMainLooper()).idle()
    describe(main)
    val host = main.reactHost()
    val root = host.call("StowStorage", "primaryRoot") as String
    println("primaryRoot: $root")
    // The root from primaryRoot is passed straight back to listFiles, which returns a JSON string
    // of its entries.
    println("listFiles: ${host.call("StowStorage", "listFiles", root)}")
    // installedApps returns a Bundle whose "encoded" string is a JSON array. Passing true asks for
    // a fresh catalogue rather than a reused one.
    println("installedApps: ${(host.call("StowStorage", "installedApps", true) as Bundle).getString("encoded")}")
    host.call("StowStorage", "openLauncherApps")
    // openLauncherApps starts its activity without going through main, so the intent is read from
    // the application's shadow.
    val started = shadowOf(app).nextStartedActivity
    println("openLauncherApps started ${started.component?.className} (flags ${started.flags})")
    // Builds the apps screen from the very intent that was started, as the system would, so
    // describe can show that it renders "apps".
    val apps = Robolectric.buildActivity(StowAppsActivity::class.java, started).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    describe(apps)
  }

  private fun Activity.reactHost() = (application as com.facebook.react.ReactApplication).reactHost

  /**
   * Puts a tab strip above a frame that holds one pane per route. The tabs and panes share the
   * scopeKey "home", and each tab's route matches a pane's routeKey. The strip is 48 dp tall: at a
   * density of 2.0 that is 96 px.
   */
  private fun main(host: ReactHost, activity: Activity): View {
    val density = activity.resources.displayMetrics.density
    val tabs = host.createView(StowTabsView::class, activity)
    host.setProp(tabs, "scopeKey", "home")
    host.setProp(tabs, "tabsJson", """[{"id":"apps","name":"Apps","route":"apps"},{"id":"files","name":"Files","route":"files"}]""")
    host.setProp(tabs, "selectionJson", """{"id":"apps","serial":0}""")
    val panes = FrameLayout(activity)
    for (route in listOf("apps", "files")) {
      val pane = host.createView(StowPaneView::class, activity)
      host.setProp(pane, "scopeKey", "home")
      host.setProp(pane, "routeKey", route)
      // Only the apps pane starts active, which matches the initial selection of id "apps" with
      // serial 0.
      host.setProp(pane, "active", route == "apps")
      if (route == "apps") pane.addView(grid(host, activity))
      panes.addView(pane)
    }
    return LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      addView(tabs, LinearLayout.LayoutParams(-1, (48 * density).toInt()))
      // A height of 0 with weight 1 lets the panes fill whatever height the tab strip leaves.
      addView(panes, LinearLayout.LayoutParams(-1, 0, 1f))
    }
  }

  // The grid as JS feeds it: one app entry for each app that installedApps lists.
  private fun grid(host: ReactHost, activity: Activity): View {
    val grid = host.createView(StowAppsView::class, activity)
    // Passing false lets the module hand back a catalogue it already holds instead of building a
    // new one.
    val apps = JSONArray((host.call("StowStorage", "installedApps", false) as Bundle).getString("encoded"))
    val items = JSONArray()
    for (index in 0 until apps.length()) {
      val app = apps.getJSONObject(index)
      val entry = JSONObject().put("packageName", app.getString("packageName")).put("name", app.getString("label"))
      // Each record is reshaped. For example {"packageName":"com.example.notes","label":"Notes"}
      // becomes
      // {"id":"com.example.notes","name":"Notes","app":{"packageName":"com.example.notes","name":"Notes"}}.
      items.put(JSONObject().put("id", app.getString("packageName")).put("name", app.getString("label")).put("app", entry))
    }
    host.setProp(grid, "itemsJson", items.toString())
    // ViewsTest shows that a grid whose active prop is false ignores taps, so the example sets it
    // to true.
    host.setProp(grid, "active", true)
    return grid
  }

  private fun describe(activity: Activity) {
    val views = activity.window.decorView.all().toList()
    // first() throws NoSuchElementException if the activity's window holds no ReactRootView.
    val root = views.filterIsInstance<ReactRootView>().first()
    println("${activity.javaClass.simpleName} shows component \"${root.componentName}\"")
    views.filterIsInstance<StowTabsView>().forEach { tabs ->
      println("  tabs: ${tabs.all().filterIsInstance<TextView>().joinToString { (if (it.isSelected) "*" else "") + it.text }}")
    }
    // A pane counts as shown only when its alpha is exactly 1. Any other alpha prints as hidden.
    views.filterIsInstance<StowPaneView>().forEach { println("  pane ${it.route}: ${if (it.alpha == 1f) "shown" else "hidden"}") }
    views.filterIsInstance<StowAppsView>().forEach { grid ->
      println("  grid: ${grid.all().mapNotNull { it.contentDescription }.joinToString()}")
    }
  }

  /**
   * Walks the tree lazily in pre-order: the view itself, then each child's subtree in child order.
   */
  private fun View.all(): Sequence<View> = sequence {
    yield(this@all)
    if (this@all is ViewGroup) for (index in 0 until childCount) yieldAll(getChildAt(index).all())
  }
}
