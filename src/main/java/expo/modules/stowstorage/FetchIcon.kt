/*
 * Returns iconFile's result for a package while holding iconWork, and the finally block releases
 * it even when a missing React context throws.
 */
package expo.modules.stowstorage

internal suspend fun StowStorageModule.fetchIcon(pkg: String): String {
  iconWork.acquire()
  try {
    val context = requireNotNull(appContext.reactContext)
    return iconFile(context, pkg)
  } finally {
    iconWork.release()
  }
}
