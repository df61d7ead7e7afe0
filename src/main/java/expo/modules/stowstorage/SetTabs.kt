/*
 * Adapts the view's setTabs to a two-argument function taking a view and a string.
 */
package expo.modules.stowstorage

internal object SetTabs : (StowTabsView, String) -> Unit {
  override fun invoke(view: StowTabsView, value: String) {
    view.setTabs(value)
  }
}
