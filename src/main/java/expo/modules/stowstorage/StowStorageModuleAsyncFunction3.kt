package expo.modules.stowstorage

/**
 * Arguments are positional: index 0 is the path, index 1 the target.
 */
internal object StowStorageModuleAsyncFunction3 : (Array<out Any?>) -> Any? {
  override fun invoke(args: Array<out Any?>): Any? {
    // A null or non-String argument throws ClassCastException here, and fewer than two arguments
    // throws ArrayIndexOutOfBoundsException.
    val path = args[0] as String
    val target = args[1] as String
    return StowNavigation.selectId(path, target)
  }
}
