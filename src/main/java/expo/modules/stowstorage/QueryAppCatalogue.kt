package expo.modules.stowstorage

import android.content.Intent
import android.os.SystemClock
import java.util.Locale

/**
 * Lists launchable apps other than this one, one entry per package, sorted by lowercased label.
 */
internal suspend fun StowStorageModule.queryAppCatalogue(force: Boolean): List<Map<String, String>> {
  val context = requireNotNull(appContext.reactContext)
  watchApps(context)
  // The same clock as installedApps, which stores and reads the same timestamp.
  val now = SystemClock.uptimeMillis()
  // The cached list is reused for five minutes (300_000 ms) unless force is set.
  appCatalogue?.let { if (!force && now - appCatalogueAt < 300_000) return it }
  val revision = iconRevision.toString()
  val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
  val apps = context.packageManager.queryIntentActivities(intent, 0)
    .filter { it.activityInfo.packageName != context.packageName }
    .distinctBy { it.activityInfo.packageName }
    .map { mapOf("packageName" to it.activityInfo.packageName, "name" to it.loadLabel(context.packageManager).toString(), "revision" to revision) }
    .sortedBy { it["name"]?.lowercase(Locale.ROOT) }
  // Only cache the result if no icon change happened while it was built
  if (revision == iconRevision.toString()) {
    appCatalogue = apps
    appCatalogueAt = now
  }
  return apps
}
