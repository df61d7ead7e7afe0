/*
 * Passes a string unchanged to StowAppsView by calling its setItems method.
 */
package expo.modules.stowstorage

private object ItemsSetter : (StowAppsView, String) -> Unit {
  override fun invoke(view: StowAppsView, value: String) {
    view.setItems(value)
  }
}
