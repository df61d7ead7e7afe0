/*
 * Supplies the non-nullable KType of StowAppsView each time it is invoked.
 */
package expo.modules.stowstorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StowStorageModuleAppsViewType : () -> KType {
  override fun invoke(): KType = typeOf<StowAppsView>()
}
