/*
 * Produces a cached JPEG preview for a media URI and returns its file URI. The cache name comes
 * from a digest of the URI and version, so a new version yields a new file. For content URIs on
 * Android Q and later, the content resolver's thumbnail is tried first. Otherwise, or if that
 * fails, a frame near time zero is taken with MediaMetadataRetriever.
 */
package expo.modules.stowstorage

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Size
import java.io.File
import java.io.FileOutputStream

internal suspend fun StowStorageModule.loadThumbnail(uri: String, version: String): String {
  // The whole call runs between acquire and release on thumbnailWork, and the finally block
  // releases it even on failure.
  thumbnailWork.acquire()
  try {
  val context = requireNotNull(appContext.reactContext)
  val cacheFile = File(cache(), "thumb-${digest("$uri|$version")}.jpg")
  // On a cache hit, decoding is skipped and only the timestamp below is refreshed.
  if (!cacheFile.exists()) {
    var bitmap: Bitmap? = null
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri.startsWith("content:")) {
        try {
          // Any failure here is swallowed so that the retriever path below still runs.
          bitmap = context.contentResolver.loadThumbnail(Uri.parse(uri), Size(320, 320), null)
        } catch (ignored: Exception) {
        }
      }
      if (bitmap == null) {
        MediaMetadataRetriever().run {
          try {
            setDataSource(context, Uri.parse(uri))
          bitmap =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
              getScaledFrameAtTime(
                0,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                320,
                320
              )
            } else {
              getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            }
          } finally {
            // The retriever is released whether the frame extraction succeeds or throws.
            release()
          }
        }
      }
      val thumbnail = bitmap ?: throw IllegalArgumentException("No preview available.")
      FileOutputStream(cacheFile).use { output ->
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, output)
      }
    } catch (error: Exception) {
      // Deleting here removes a partly written file, so a later call does not treat it as a cache
      // hit.
      cacheFile.delete()
      throw error
    } finally {
      // The bitmap is recycled on both success and failure, because once the JPEG exists it is no
      // longer needed.
      bitmap?.recycle()
    }
  }
  // The modified time is bumped on both hits and fresh writes.
  cacheFile.setLastModified(System.currentTimeMillis())
  return Uri.fromFile(cacheFile).toString()
  } finally {
    thumbnailWork.release()
  }
}
