/*
 * Supplies the non-nullable String KType each time it is invoked.
 */
package expo.modules.stowstorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StowStorageModuleAsyncFunctionStringType5 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
