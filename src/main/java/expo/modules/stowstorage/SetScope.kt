/*
 * Adapts the view's setScope to a two-argument function taking a view and a string.
 */
package expo.modules.stowstorage

internal object SetScope : (StowTabsView, String) -> Unit {
  override fun invoke(view: StowTabsView, value: String) {
    view.setScope(value)
  }
}
