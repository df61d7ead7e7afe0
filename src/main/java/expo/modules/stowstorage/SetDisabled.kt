/*
 * Adapts the view's setDisabled to a two-argument function taking a view and a flag.
 */
package expo.modules.stowstorage

internal object SetDisabled : (StowTabsView, Boolean) -> Unit {
  override fun invoke(view: StowTabsView, value: Boolean) {
    view.setDisabled(value)
  }
}
