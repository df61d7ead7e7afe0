/*
 * Passes a boolean to StowPaneView by calling its setActive method.
 */
package expo.modules.stowstorage

private object PaneActiveSetter : (StowPaneView, Boolean) -> Unit {
  override fun invoke(view: StowPaneView, value: Boolean) {
    view.setActive(value)
  }
}
