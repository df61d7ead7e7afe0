/*
 * Orders maps so that any whose "directory" entry is exactly true sort ahead of all others, and
 * maps within each group tie.
 */
package expo.modules.stowstorage

private class DirectoryFirstComparator : Comparator<Map<*, *>> {
  override fun compare(left: Map<*, *>, right: Map<*, *>): Int =
    compareValues(left["directory"] != true, right["directory"] != true)
}
