/*
 * Supplies the Kotlin reflection type Int when invoked as a function.
 */
package expo.modules.stowstorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object IntArgType24 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
