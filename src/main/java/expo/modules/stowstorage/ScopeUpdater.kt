/*
 * Passes a string unchanged to StowPaneView by calling its updateScope method.
 */
package expo.modules.stowstorage

private object ScopeUpdater : (StowPaneView, String) -> Unit {
  override fun invoke(view: StowPaneView, value: String) {
    view.updateScope(value)
  }
}
