// Stand-in for the apps a phone holds (the host's part): installs launchable packages into
// Robolectric's package manager, for the start example and the tests.
package com.prinero.app.device

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import org.robolectric.Shadows.shadowOf

fun Context.installApp(packageName: String, label: String, launchable: Boolean = true) {
  val packages = shadowOf(packageManager)
  packages.installPackage(PackageInfo().apply {
    this.packageName = packageName
    applicationInfo = ApplicationInfo().apply {
      this.packageName = packageName
      nonLocalizedLabel = label
    }
  })
  // Each app's icon is a plain colour of its own.
  packages.setApplicationIcon(packageName, ColorDrawable(0xff000000.toInt() or packageName.hashCode()))
  if (!launchable) return
  val activity = ComponentName(packageName, "$packageName.Main")
  packages.addActivityIfNotPresent(activity)
  packages.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}
