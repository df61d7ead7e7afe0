/*
 * Supplies the non-nullable KType of StowTabsView each time it is invoked.
 */
package expo.modules.stowstorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StowStorageModuleTabsViewType : () -> KType {
  override fun invoke(): KType = typeOf<StowTabsView>()
}
