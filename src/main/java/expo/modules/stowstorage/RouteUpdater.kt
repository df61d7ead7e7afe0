/*
 * Passes a string unchanged to StowPaneView by calling its updateRoute method.
 */
package expo.modules.stowstorage

private object RouteUpdater : (StowPaneView, String) -> Unit {
  override fun invoke(view: StowPaneView, value: String) {
    view.updateRoute(value)
  }
}
