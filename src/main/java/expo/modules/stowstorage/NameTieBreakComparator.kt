/*
 * Chains two comparators: first decides, and only on a tie are the maps' name entries compared as
 * strings by nameOrder.
 */
package expo.modules.stowstorage

private class NameTieBreakComparator(
  private val first: Comparator<Map<*, *>>,
  private val nameOrder: Comparator<String>
) : Comparator<Map<*, *>> {
  override fun compare(left: Map<*, *>, right: Map<*, *>): Int {
    val compared = first.compare(left, right)
    if (compared != 0) return compared
    // A missing name becomes the text "null" here.
    return nameOrder.compare("${left["name"]}", "${right["name"]}")
  }
}
