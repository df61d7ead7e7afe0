package expo.modules.stowstorage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Captures no module, so the IO block receives only the uri argument.
 */
internal class ListFolderEntriesCoroutine : suspend (CoroutineScope, Array<out Any?>) -> Any? {
  override suspend fun invoke(scope: CoroutineScope, args: Array<out Any?>): Any? =
    (args[0] as String).let { uri ->
      withContext(Dispatchers.IO) { listFolderEntries(uri) }
    }
}
