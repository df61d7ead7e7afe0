/*
 * Passes a string unchanged to StowAppsView by calling its setNavigationScope method.
 */
package expo.modules.stowstorage

private object NavigationScopeSetter : (StowAppsView, String) -> Unit {
  override fun invoke(view: StowAppsView, value: String) {
    view.setNavigationScope(value)
  }
}
