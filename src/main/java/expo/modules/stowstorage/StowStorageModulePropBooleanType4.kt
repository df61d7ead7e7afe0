/*
 * Supplies the non-nullable Boolean KType each time it is invoked.
 */
package expo.modules.stowstorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StowStorageModulePropBooleanType4 : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
