package expo.modules.stowstorage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FetchIconCoroutine(private val module: StowStorageModule) : suspend (CoroutineScope, Array<out Any?>) -> Any? {
  /**
   * The cast runs before withContext, so a null or non-String package name fails before any IO
   * starts. The caller suspends until the IO block returns.
   */
  override suspend fun invoke(scope: CoroutineScope, args: Array<out Any?>): Any? =
    (args[0] as String).let { packageName ->
      withContext(Dispatchers.IO) { module.fetchIcon(packageName) }
    }
}
