package expo.modules.stowstorage

private class NameTieBreakComparator(
  private val thenBy: Comparator<Map<*, *>>,
  private val comparator: Comparator<String>
) : Comparator<Map<*, *>> {
  override fun compare(left: Map<*, *>, right: Map<*, *>): Int {
    val compared = thenBy.compare(left, right)
    if (compared != 0) return compared
    // Names are turned into strings, so a missing name compares as "null".
    return comparator.compare("${left["name"]}", "${right["name"]}")
  }
}
