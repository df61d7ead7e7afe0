/*
 * Returns the file URI string of the external storage directory with a slash appended; ignores its
 * arguments.
 */
package expo.modules.stowstorage

import android.net.Uri
import android.os.Environment

internal object StorageRootUriFunction : (Array<out Any?>) -> Any? {
  override fun invoke(args: Array<out Any?>): Any? = "${Uri.fromFile(Environment.getExternalStorageDirectory())}/"
}
