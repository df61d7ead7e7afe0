/*
 * Supplies the Kotlin reflection type String when invoked as a function.
 */
package expo.modules.stowstorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StringArgType2 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
