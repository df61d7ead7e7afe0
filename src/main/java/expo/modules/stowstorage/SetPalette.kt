package expo.modules.stowstorage

import org.json.JSONObject

internal object SetPalette : (StowTabsView, String) -> Unit {
  override fun invoke(view: StowTabsView, value: String) {
    val json = JSONObject(value)
    // Missing keys fall back to "#ffffff" and "#aaaaaa"; malformed JSON throws.
    view.setPalette(json.optString("text", "#ffffff"), json.optString("muted", "#aaaaaa"))
  }
}
