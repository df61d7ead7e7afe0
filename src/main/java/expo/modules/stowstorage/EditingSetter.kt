/*
 * Passes a boolean to StowAppsView by calling its setEditing method.
 */
package expo.modules.stowstorage

private object EditingSetter : (StowAppsView, Boolean) -> Unit {
  override fun invoke(view: StowAppsView, value: Boolean) {
    view.setEditing(value)
  }
}
