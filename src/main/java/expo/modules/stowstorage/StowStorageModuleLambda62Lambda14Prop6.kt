/*
 * A singleton function that returns the reflected type Double whenever invoked.
 */
package expo.modules.stowstorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StowStorageModuleLambda62Lambda14Prop6 : () -> KType {
  override operator fun invoke(): KType = typeOf<Double>()
}
