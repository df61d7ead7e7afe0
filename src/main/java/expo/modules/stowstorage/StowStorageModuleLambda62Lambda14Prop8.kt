/*
 * A singleton function that returns the reflected type String whenever invoked.
 */
package expo.modules.stowstorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StowStorageModuleLambda62Lambda14Prop8 : () -> KType {
  override operator fun invoke(): KType = typeOf<String>()
}
