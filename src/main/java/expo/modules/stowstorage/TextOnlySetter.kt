/*
 * Passes a boolean to StowAppsView by calling its setTextOnly method.
 */
package expo.modules.stowstorage

private object TextOnlySetter : (StowAppsView, Boolean) -> Unit {
  override fun invoke(view: StowAppsView, value: Boolean) {
    view.setTextOnly(value)
  }
}
