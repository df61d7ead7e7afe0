package expo.modules.stowstorage

/**
 * Arguments are positional: index 0 is the scope, index 1 the tab id.
 */
internal object SelectTabFunction : (Array<out Any?>) -> Any? {
  override fun invoke(args: Array<out Any?>): Any? {
    // A null or non-String argument throws ClassCastException here, and fewer than two arguments
    // throws ArrayIndexOutOfBoundsException.
    val scope = args[0] as String
    val id = args[1] as String
    return StowNavigation.selectId(scope, id)
  }
}
