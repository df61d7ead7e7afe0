/*
 * Supplies the non-nullable KType of the Expo Kotlin Promise class each time it is invoked.
 */
package expo.modules.stowstorage

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StowStorageModuleAsyncFunctionPromiseType31 : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
