// Stand-in for the device's list of external storage folders, which Robolectric leaves empty (so
// Environment.isExternalStorageManager fails): the primary one is the external storage directory.
package com.prinero.app.device

import android.os.Environment
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "android.os.Environment\$UserEnvironment")
class ShadowUserStorage {
  @Implementation
  protected fun getExternalDirs(): Array<File> = arrayOf(Environment.getExternalStorageDirectory())
}
