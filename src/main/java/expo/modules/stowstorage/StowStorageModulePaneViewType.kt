/*
 * Supplies the non-nullable KType of StowPaneView each time it is invoked.
 */
package expo.modules.stowstorage

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object StowStorageModulePaneViewType : () -> KType {
  override fun invoke(): KType = typeOf<StowPaneView>()
}
