/*
 * Holds an app's package id, name and revision; id and revision go into artwork cache keys.
 */
package expo.modules.stowstorage

internal data class GridApp(val id: String, val name: String, val revision: String)
