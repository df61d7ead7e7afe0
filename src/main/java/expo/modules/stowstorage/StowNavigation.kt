/*
 * Keeps a process-wide registry of pane views keyed by scope and route, tab bars keyed by scope,
 * and the route chosen for each scope. Panes register when attached and whenever their scope or
 * route changes. selectRoute records the choice and, once the chosen pane is attached, shows it
 * and hides the other panes in that scope. The bar lookups pass prop gating, id selection and
 * swipes on to the bar. Weak references let dropped views be collected, and stale pane entries are
 * pruned during selection.
 */
package expo.modules.stowstorage

import java.lang.ref.WeakReference

object StowNavigation {
  private val panes = LinkedHashMap<Pair<String, String>, WeakReference<StowPaneView>>()
  private val bars = LinkedHashMap<String, WeakReference<StowTabsView>>()
  private val selected = LinkedHashMap<String, String>()

  fun register(view: StowPaneView) {
    if (view.scope.isEmpty() || view.route.isEmpty()) return
    panes[view.scope to view.route] = WeakReference(view)
    // A pane can be attached after its route was already chosen.
    if (selected[view.scope] == view.route) selectRoute(view.scope, view.route)
  }

  fun unregister(view: StowPaneView) {
    val key = view.scope to view.route
    // Removes the entry only if it still points to this view, so a newer pane registered under the
    // same key survives.
    if (panes[key]?.get() === view) panes.remove(key)
    // The choice for a scope is forgotten once no pane of that scope remains.
    if (panes.keys.none { it.first == view.scope }) selected.remove(view.scope)
  }

  fun registerBar(scope: String, bar: StowTabsView) {
    if (scope.isNotEmpty()) bars[scope] = WeakReference(bar)
  }

  fun unregisterBar(scope: String, bar: StowTabsView) {
    if (bars[scope]?.get() === bar) bars.remove(scope)
  }

  fun chosen(scope: String): String? = selected[scope]

  fun allowsProps(scope: String, route: String) = bars[scope]?.get()?.allowsProps(route) ?: true

  fun selectRoute(scope: String, route: String): Boolean {
    if (scope.isEmpty() || route.isEmpty()) return false
    // The choice is stored even when the pane is missing or detached, so register can replay it
    // later.
    selected[scope] = route
    if (panes[scope to route]?.get()?.isAttachedToWindow == true) {
      // Iterates over a copy because dead entries are removed from the live map in the same loop.
      panes.toMap().forEach { (key, value) ->
        val pane = value.get()
        if (pane == null) panes.remove(key)
        else if (key.first == scope) pane.showSelected(key.second == route)
      }
      return true
    }
    return false
  }

  fun selectId(scope: String, id: String): Boolean = bars[scope]?.get()?.selectId(id, false) ?: false

  fun swipe(scope: String, dx: Double): Boolean = bars[scope]?.get()?.swipe(dx) ?: false
}
