/*
 * Parses a JSON string into text and surface colours for StowAppsView; each missing key falls back
 * to its default, and malformed JSON throws JSONException.
 */
package expo.modules.stowstorage

import org.json.JSONObject

internal object PaletteSetter : (StowAppsView, String) -> Unit {
  override fun invoke(view: StowAppsView, value: String) {
    val json = JSONObject(value)
    view.setPalette(json.optString("text", "#ffffff"), json.optString("surface", "#333333"))
  }
}
