/*
 * Checks the module's launcher functions: whether the app is the default home, how back and home
 * presses are handled, the secure-lock check, the app catalogue and its reuse, cached app icons,
 * launching apps and asking for an uninstall. otherHome() makes another package resolve as home
 * first, which flips the home checks. apps() reads the catalogue into a map from package name to
 * label. The tests call the module through the host and read started intents from the
 * application's shadow.
 */
package com.prinero.app

import android.app.KeyguardManager
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import com.prinero.app.device.installApp
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LauncherTest : HostTest() {
  private val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

  // Another launcher resolves as home first.
  private fun otherHome() = shadowOf(app.packageManager).addResolveInfoForIntent(home, ResolveInfo().apply {
    activityInfo = ActivityInfo().apply { packageName = "com.example.home"; name = "Home" }
  })

  /**
   * Parses the "encoded" JSON array. If two records shared a package name, associate would keep
   * the later label.
   */
  private fun apps(refresh: Boolean): Map<String, String> {
    val list = JSONArray((call("installedApps", refresh) as Bundle).getString("encoded"))
    return (0 until list.length()).associate { list.getJSONObject(it).run { getString("packageName") to getString("label") } }
  }

  @Test
  fun backDoesNothingWhileHomeElseRunsTheDefault() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // While the app is the home screen, back is ignored and the activity keeps running. Once
    // another home resolves, back finishes it.
    activity.onBackPressed()
    assertFalse(activity.isFinishing)
    otherHome()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun homeRoleFollowsTheRoleOrTheResolvedHome() {
    // This is true at first, false once another home resolves, and true again when RoleManager
    // reports that the home role is held, even with the other home still resolving.
    assertEquals(true, call("isDefaultHome"))
    otherHome()
    assertEquals(false, call("isDefaultHome"))
    shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_HOME)
    assertEquals(true, call("isDefaultHome"))
    call("chooseHome")
    assertEquals(Settings.ACTION_HOME_SETTINGS, started().action)
  }

  @Test
  fun homePressIsSentAndConsumedOnce() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // An intent that is not a home intent does not count as a home press.
    controller.newIntent(Intent(Intent.ACTION_VIEW))
    assertEquals(false, call("consumeHome"))
    controller.newIntent(home)
    // A home intent sends a "homePressed" event to JS, and consumeHome then returns true exactly
    // once.
    assertEquals("homePressed", host.events.last().first)
    assertEquals(true, call("consumeHome"))
    assertEquals(false, call("consumeHome"))
  }

  @Test
  fun theStartingHomeIntentCountsOnce() {
    // A home intent used to start the activity counts as one press as well.
    Robolectric.buildActivity(MainActivity::class.java, home).setup()
    assertEquals(true, call("consumeHome"))
    assertEquals(false, call("consumeHome"))
  }

  @Test
  fun secureLockFollowsTheKeyguard() {
    assertEquals(false, call("hasSecureDeviceLock"))
    shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
    assertEquals(true, call("hasSecureDeviceLock"))
  }

  @Test
  fun catalogueListsLaunchableAppsWithLabels() {
    // A label that is blank falls back to a name built from the package, "notes_app" becoming
    // "Notes app". A label with runs of whitespace, such as "Big \n Maps", is collapsed to single
    // spaces. Apps that cannot be launched are left out.
    app.installApp("com.example.notes_app", " ")
    app.installApp("com.example.maps", "Big \n Maps")
    app.installApp("com.example.service", "Service", launchable = false)
    val apps = apps(false)
    assertEquals("Notes app", apps["com.example.notes_app"])
    assertEquals("Big Maps", apps["com.example.maps"])
    assertFalse("com.example.service" in apps)
  }

  @Test
  fun catalogueIsReusedForTenSecondsUntilRefreshOrAPackageChange() {
    assertFalse("com.example.a" in apps(false))
    app.installApp("com.example.a", "A")
    // The catalogue is reused without refresh, so the new app is missing until refresh is true.
    // After 11 s it is rebuilt on its own. A package-added broadcast rebuilds it at once and
    // raises the revision to 1.
    assertFalse("com.example.a" in apps(false))
    assertTrue("com.example.a" in apps(true))
    app.installApp("com.example.b", "B")
    advance(11_000)
    assertTrue("com.example.b" in apps(false))
    app.installApp("com.example.c", "C")
    app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.c")))
    idle()
    val listed = call("installedApps", false) as Bundle
    assertEquals(1L, listed.getLong("revision"))
    assertTrue("com.example.c" in listed.getString("encoded")!!)
  }

  @Test
  fun appIconIsACachedPngFile() {
    app.installApp("com.example.notes", "Notes")
    val uri = call("appIcon", "com.example.notes") as String
    val file = File(Uri.parse(uri).path!!)
    // Bytes 1 to 3 of a PNG file spell "PNG", per the PNG signature.
    assertEquals("PNG", String(file.readBytes().copyOfRange(1, 4)))
    file.setLastModified(1_000)
    // The same URI comes back and the modification time stays at 1,000 ms, so the cached icon file
    // was reused.
    assertEquals(uri, call("appIcon", "com.example.notes"))
    assertEquals(1_000, file.lastModified())
    assertThrows(Exception::class.java) { call("appIcon", "com.example.missing") }
  }

  @Test
  fun openAppStartsTheLaunchIntentInANewTask() {
    app.installApp("com.example.notes", "Notes")
    assertEquals(true, call("openApp", "com.example.notes"))
    val intent = started()
    assertEquals("com.example.notes", intent.component!!.packageName)
    // The launch intent carries FLAG_ACTIVITY_NEW_TASK. openApp returns false for a package that
    // is not installed.
    assertNotEquals(0, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    assertEquals(false, call("openApp", "com.example.missing"))
  }

  @Test
  fun uninstallOpensTheSystemScreenForValidOtherPackagesOnly() {
    call("requestUninstall", "com.example.notes")
    val intent = started()
    assertEquals(Intent.ACTION_DELETE, intent.action)
    assertEquals("package:com.example.notes", intent.dataString)
    // The app's own package, a name containing ";" and an empty name are each rejected with
    // "Invalid app", and none of them starts an activity.
    for (name in listOf(app.packageName, "com.example.notes;rm", "")) {
      assertEquals("Invalid app", assertThrows(IllegalArgumentException::class.java) { call("requestUninstall", name) }.message)
    }
    assertNull(started())
  }
}
