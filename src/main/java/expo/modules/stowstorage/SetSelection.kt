/*
 * Adapts the view's setSelection to a two-argument function taking a view and a string.
 */
package expo.modules.stowstorage

internal object SetSelection : (StowTabsView, String) -> Unit {
  override fun invoke(view: StowTabsView, value: String) {
    view.setSelection(value)
  }
}
