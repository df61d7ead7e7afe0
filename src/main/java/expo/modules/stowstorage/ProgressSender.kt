/*
 * Forwards each received/total byte count pair to the module as an "updateProgress" event.
 */
package expo.modules.stowstorage

internal class ProgressSender(private val module: StowStorageModule) : (Long, Long) -> Unit {
  override fun invoke(received: Long, total: Long) {
    module.sendEvent("updateProgress", mapOf("received" to received, "total" to total))
  }
}
