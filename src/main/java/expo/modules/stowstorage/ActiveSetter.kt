/*
 * Passes a boolean to StowAppsView by calling its setActive method.
 */
package expo.modules.stowstorage

private object ActiveSetter : (StowAppsView, Boolean) -> Unit {
  override fun invoke(view: StowAppsView, value: Boolean) {
    view.setActive(value)
  }
}
