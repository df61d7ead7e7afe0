/*
 * Orders files oldest first by lastModified; missing files report 0 and so sort first.
 */
package expo.modules.stowstorage

import java.io.File

private class FileLastModifiedComparator : Comparator<File> {
  override fun compare(left: File, right: File): Int =
    compareValues(left.lastModified(), right.lastModified())
}
