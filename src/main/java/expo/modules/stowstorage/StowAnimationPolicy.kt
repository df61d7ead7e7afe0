package expo.modules.stowstorage

/** Whether the app is in the foreground, as the module's activity hooks last reported it. */
object StowAnimationPolicy {
  @Volatile var foreground = false
}
