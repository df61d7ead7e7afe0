/*
 * Passes a string unchanged to StowAppsView by calling its resetScroll method.
 */
package expo.modules.stowstorage

private object ResetScrollSetter : (StowAppsView, String) -> Unit {
  override fun invoke(view: StowAppsView, value: String) {
    view.resetScroll(value)
  }
}
