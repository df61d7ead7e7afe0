/*
 * Assigns a boolean directly to StowPaneView's swipeEnabled property.
 */
package expo.modules.stowstorage

private object SwipeEnabledSetter : (StowPaneView, Boolean) -> Unit {
  override fun invoke(view: StowPaneView, value: Boolean) {
    view.swipeEnabled = value
  }
}
