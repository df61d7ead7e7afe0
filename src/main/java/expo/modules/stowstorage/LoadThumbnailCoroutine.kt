package expo.modules.stowstorage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadThumbnailCoroutine(private val module: StowStorageModule) : suspend (CoroutineScope, Array<out Any?>) -> Any? {
  /**
   * Both casts run in order before withContext. A bad uri fails before the version is read, and
   * neither failure starts IO work.
   */
  override suspend fun invoke(scope: CoroutineScope, args: Array<out Any?>): Any? =
    (args[0] as String).let { uri ->
      (args[1] as String).let { version ->
        withContext(Dispatchers.IO) { module.loadThumbnail(uri, version) }
      }
    }
}
