/*
 * Clears StowAnimationPolicy.foreground whenever invoked, taking no arguments and returning
 * nothing.
 */
package expo.modules.stowstorage

internal object ActivityEntersBackgroundListener : Function0<Unit> {
  override fun invoke() {
    StowAnimationPolicy.foreground = false
  }
}
