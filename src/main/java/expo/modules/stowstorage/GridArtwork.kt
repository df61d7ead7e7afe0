/*
 * Draws installed apps' icons into rounded-square bitmaps off the main thread and delivers them to
 * views. A request first checks a byte-bounded LRU cache. On a miss, it registers the view as a
 * waiter, and only the first waiter for a key queues a job on the two-thread pool. The job renders
 * only if some waiter still wants the image, caches the result, then clears the waiters and posts
 * delivery to the main thread. If the queue is full, waiters are dropped and re-requested after a
 * short delay.
 */
package expo.modules.stowstorage

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.AdaptiveIconDrawable
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.View
import java.lang.ref.WeakReference
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Native app-grid artwork engine. Icons are rasterized on a small background
 * pool, cached by app, revision and size, and handed to waiting views on the
 * main thread.
 */
internal object GridArtwork {
  /**
   * sizeOf counts bytes, so 8 MiB holds about 32 icons of 256 px, since each takes 256*256*4 =
   * 262144 bytes.
   */
  val bitmaps: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
    override fun sizeOf(key: String, value: Bitmap) = value.byteCount
  }
  /**
   * Maps each cache key to the views waiting for it; every access synchronizes on this map.
   */
  private val waiters = mutableMapOf<String, MutableList<WeakReference<View>>>()
  /**
   * Bounded to 256 queued jobs; AbortPolicy throws RejectedExecutionException when full, which
   * request turns into a delayed retry.
   */
  val workers = ThreadPoolExecutor(
    2, 2, 15L, TimeUnit.SECONDS,
    ArrayBlockingQueue(256),
    ThreadFactory { runnable ->
      Thread(runnable, "StowGridIcons").apply {
        // Daemon threads at below-normal priority, so icon work yields to the UI.
        isDaemon = true
        priority = Thread.NORM_PRIORITY - 1
      }
    },
    ThreadPoolExecutor.AbortPolicy(),
  )
  val main = Handler(Looper.getMainLooper())

  fun configure(context: Context) {
    // When no ActivityManager is available, the device is treated as low-RAM and gets 8 MiB;
    // otherwise it gets 16 MiB.
    val isLow = (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)
      ?.isLowRamDevice ?: true
    val target = (if (isLow) 8 else 16) * 1024 * 1024
    if (bitmaps.maxSize() != target) bitmaps.resize(target)
  }

  /**
   * For example, id "a", revision "3" and size 96 give "a|3|96", so a new revision or size gets
   * its own entry.
   */
  fun key(app: GridApp, size: Int) = "${app.id}|${app.revision}|$size"

  fun request(context: Context, app: GridApp, size: Int, view: View) {
    val cacheKey = key(app, size)
    // A cache hit is delivered at once on the calling thread.
    bitmaps.get(cacheKey)?.let {
      if (view is ArtworkInterest) view.artworkReady(cacheKey, it) else view.invalidate()
      return
    }

    // Only the first request for a key starts a job; later ones just wait for it.
    val shouldStart = synchronized(waiters) {
      val current = waiters[cacheKey]
      if (current == null) {
        waiters[cacheKey] = mutableListOf(WeakReference(view)); true
      } else {
        // Views are compared by identity, so one view is never listed twice.
        if (current.none { it.get() === view }) current.add(WeakReference(view)); false
      }
    }
    if (!shouldStart) return

    val appContext = context.applicationContext
    fun notifyWaiters(key: String) {
      // Waiters are removed even when no image was made, so a later request starts a fresh job.
      val live = synchronized(waiters) { waiters.remove(key) ?: emptyList() }
      val image = bitmaps.get(key)
      if (image != null) main.post {
        live.forEach { weak ->
          weak.get()?.let {
            if (it is ArtworkInterest) it.artworkReady(key, image) else it.invalidate()
          }
        }
      }
    }

    try {
      workers.execute {
        try {
          // ArtworkInterest views decide for themselves; other views must be attached and visible.
          val stillValid = synchronized(waiters) {
            waiters[cacheKey]?.any { weak ->
              weak.get()?.let { view ->
                if (view is ArtworkInterest) view.wantsArtwork(cacheKey)
                else view.isAttachedToWindow && view.windowVisibility == View.VISIBLE
              } == true
            } == true
          }
          // Rechecks the cache, since another job may have filled it.
          if (stillValid && bitmaps.get(cacheKey) == null) {
            val raw = appContext.packageManager.getApplicationIcon(app.id)
            val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            // Corner radius is 23% of the side, so 100 px gives a radius of 23.
            val path = Path().apply {
              addRoundRect(
                RectF(0f, 0f, size.toFloat(), size.toFloat()),
                size * 0.23f, size * 0.23f, Path.Direction.CW,
              )
            }
            canvas.clipPath(path)
            if (raw is AdaptiveIconDrawable) {
              raw.background?.apply { setBounds(0, 0, size, size); draw(canvas) }
              // At 100 px, bleed is 25, so the foreground spans -25..125 and its outer margin
              // falls outside the clip.
              val bleed = (size * 0.25f).toInt()
              raw.foreground?.apply {
                setBounds(-bleed, -bleed, size + bleed, size + bleed)
                draw(canvas)
              }
            } else {
              canvas.drawColor(Color.rgb(245, 245, 245))
              // At 100 px, the inset is 6, so the icon is 88 px on a light grey backdrop.
              val inset = (size * 0.06f).toInt()
              raw.setBounds(inset, inset, size - inset, size - inset)
              raw.draw(canvas)
            }
            canvas.setBitmap(null)
            out.prepareToDraw()
            bitmaps.put(cacheKey, out)
          }
          notifyWaiters(cacheKey)
        } catch (_: Exception) {
          notifyWaiters(cacheKey)
        } catch (e: Throwable) {
          notifyWaiters(cacheKey)
          throw e
        }
      }
    } catch (_: RejectedExecutionException) {
      // After 120 ms, views that are still eligible request again and start a new job.
      val retry = synchronized(waiters) { waiters.remove(cacheKey) ?: emptyList() }
      main.postDelayed({
        retry.forEach { weak ->
          weak.get()?.let { current ->
            val eligible = if (current is ArtworkInterest) current.wantsArtwork(cacheKey)
            else current.isAttachedToWindow && current.windowVisibility == View.VISIBLE
            if (eligible) request(appContext, app, size, current)
          }
        }
      }, 120L)
    }
  }
}
