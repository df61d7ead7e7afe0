/*
 * Runs module.queryAppCatalogue on the IO dispatcher and passes it a force flag taken from the
 * first argument.
 */
package expo.modules.stowstorage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AppCatalogueCoroutine(private val module: StowStorageModule) : suspend (CoroutineScope, Array<out Any?>) -> Any? {
  override suspend fun invoke(scope: CoroutineScope, args: Array<out Any?>): Any? =
    (args[0] as Boolean).let { force ->
      withContext(Dispatchers.IO) { module.queryAppCatalogue(force) }
    }
}
