package expo.modules.stowstorage

import androidx.core.content.FileProvider

/** openExternal's provider: its own class, because Android keys providers by class name. */
class SharingFileProvider : FileProvider()
