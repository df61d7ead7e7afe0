package expo.modules.stowstorage

internal object StowStorageModuleFunctionWithoutArgs1 : (Array<out Any?>) -> Any? {
  /**
   * Ignores its arguments entirely and returns Unit, so the caller receives no value.
   */
  override fun invoke(it: Array<out Any?>): Any? {
    StowUpdater.cancel()
    return Unit
  }
}
