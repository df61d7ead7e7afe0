/*
 * Passes a Double to StowAppsView by calling its setOffset method.
 */
package expo.modules.stowstorage

private object OffsetSetter : (StowAppsView, Double) -> Unit {
  override fun invoke(view: StowAppsView, value: Double) {
    view.setOffset(value)
  }
}
