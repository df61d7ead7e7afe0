/*
 * Checks that starting MainActivity loads the module with the application as its React context,
 * and that openLauncherApps starts StowAppsActivity in a new task rendering the "apps" component.
 */
package com.prinero.app

import android.content.Intent
import com.facebook.react.ReactRootView
import expo.modules.stowstorage.StowAppsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric

class StartTest : HostTest() {
  @Test
  fun appStartsAndLoadsTheModule() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    assertSame(app, host.module("StowStorage").appContext.reactContext)
  }

  @Test
  fun openLauncherAppsStartsTheAppsScreenInANewTask() {
    call("openLauncherApps")
    val intent = started()
    assertEquals(StowAppsActivity::class.java.name, intent.component!!.className)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    val activity = Robolectric.buildActivity(StowAppsActivity::class.java, intent).setup().get()
    // The content view's first child is the React root, and its component name must be "apps".
    assertEquals("apps", activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0).let { (it as ReactRootView).componentName })
  }
}
