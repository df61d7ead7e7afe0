/*
 * Lists the direct children of a local folder as maps, directories first and then by name. Each
 * child's size and modification time become Doubles, and the ".stow-trash" entry is left out.
 */
package expo.modules.stowstorage

import android.net.Uri
import java.io.File

/**
 * requireNotNull throws IllegalArgumentException when the URI has no path component.
 */
internal suspend fun listFolderEntries(uri: String): List<Map<String, Any>> {
  val file = File(requireNotNull(Uri.parse(uri).path))
  if (!file.isDirectory) {
    throw IllegalArgumentException("Folder unavailable.")
  }
  // listFiles returns null on an I/O or permission failure, which is distinct from an empty
  // folder.
  val list = file.listFiles() ?: throw IllegalStateException("Folder access is restricted.")
  val results = list.filter { it.name != ".stow-trash" }
    .map { entry ->
      mapOf<String, Any>(
        "uri" to Uri.fromFile(entry).toString(),
        "name" to entry.name,
        "directory" to entry.isDirectory,
        "size" to entry.length().toDouble(),
        "modified" to entry.lastModified().toDouble()
      )
    }
  // Directories give false for the first key and false sorts first. For example, "b.txt",
  // directory "A" and "a.txt" become A, a.txt, b.txt.
  return results.sortedWith(compareBy<Map<String, Any>> { it["directory"] != true }.thenBy(String.CASE_INSENSITIVE_ORDER) { it["name"] as String })
}
