/*
 * Cancels StowUpdater, ignores every argument, and returns Unit.
 */
package expo.modules.stowstorage

internal object CancelUpdateFunction : (Array<out Any?>) -> Any? {
  override fun invoke(args: Array<out Any?>): Any? {
    StowUpdater.cancel()
    return Unit
  }
}
