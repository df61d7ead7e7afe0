package expo.modules.stowstorage

import android.graphics.Bitmap

/** Implemented by views that decide themselves whether they still want artwork and take it directly. */
internal interface ArtworkInterest {
  /**
   * May run on a worker thread while the waiter lock is held.
   */
  fun wantsArtwork(key: String): Boolean
  fun artworkReady(key: String, image: Bitmap)
}
