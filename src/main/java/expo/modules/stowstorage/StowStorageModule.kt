/*
 * Bridges a JavaScript app to Android storage, launcher, document-viewing and update features
 * through one Expo module, and registers three native views with their props. File reads go
 * through source, which copies content URIs into a private reader cache that cache keeps bounded.
 * PDF pages, archive entries and thumbnails are written or decoded from those copies, and
 * generated files are named by SHA-256 digests so repeat requests reuse them. Volatile fields
 * share the app catalogue and icon revision with a package broadcast receiver, and waiting keeps
 * an all-files request open until the activity next returns to the foreground.
 */
package expo.modules.stowstorage

import android.app.KeyguardManager
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.pdf.PdfRenderer
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.Settings
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.ZipFile
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONObject

class StowStorageModule : Module() {
  /**
   * Allows one thumbnail decode at a time, so full images and video frames are not held in memory
   * together.
   */
  internal val thumbnailWork = Semaphore(1)
  /**
   * Allows at most two icon renders at once.
   */
  internal val iconWork = Semaphore(2)
  /**
   * Launchable apps as packageName/label maps; null means the next installedApps call rebuilds the
   * list.
   */
  @Volatile internal var appCatalogue: List<Map<String, String>>? = null
  /**
   * SystemClock.uptimeMillis value taken when appCatalogue was last built; installedApps uses it
   * for its 10 second reuse window.
   */
  @Volatile internal var appCatalogueAt = 0L
  /**
   * Raised on each package change so callers can tell that icons they already hold may be stale.
   */
  @Volatile internal var iconRevision = 0L
  /**
   * The single open requestAllFiles promise, settled by the foreground or destroy handlers.
   */
  private var waiting: Promise? = null
  private var homePending = false
  /**
   * Makes the launch intent count as a home press for only the first consumeHome call.
   */
  private var initialHomeConsumed = false
  private var appReceiver: BroadcastReceiver? = null
  private var receiverContext: Context? = null
  /**
   * Counts cache calls so a trim pass runs every 32nd call even when space is plentiful.
   */
  private var cacheCalls = 0

  /**
   * Always false below Android 11, where the all-files access check does not exist.
   */
  private fun allowed(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()

  /**
   * Returns lowercase hex, 64 characters for any input, which keeps cache file names fixed-length
   * and free of path characters.
   */
  internal fun digest(value: String): String =
    MessageDigest.getInstance("SHA-256")
      .digest(value.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }

  @Synchronized
  internal fun cache(): File {
    // Keeps the reader cache bounded, trimming the oldest files first and harder when space runs low.
    val context = requireNotNull(appContext.reactContext)
    val directory = File(context.cacheDir, "stow-reader")
    directory.mkdirs()
    // The trim budget is 384 MiB normally and 64 MiB when under 128 MiB is free. For example, with
    // 400 MiB of files and free space, the oldest files are deleted until the total drops below
    // 384 MiB.
    if (++cacheCalls % 32 == 0 || directory.usableSpace < 128L * 1024 * 1024) {
      val target = if (directory.usableSpace < 128L * 1024 * 1024) 64L * 1024 * 1024 else 384L * 1024 * 1024
      val files = directory.listFiles()?.filter(File::isFile).orEmpty().sortedBy(File::lastModified)
      var size = files.sumOf(File::length)
      for (file in files) {
        if (size < target) break
        // Files touched within the last minute are skipped, so a copy that another call has just
        // made or is still reading is not removed.
        if (System.currentTimeMillis() - file.lastModified() <= 60_000) continue
        val fileSize = file.length()
        // The size counter drops only when the delete succeeds, so undeletable files keep the loop
        // trimming further files.
        if (file.delete()) size -= fileSize
      }
    }
    return directory
  }

  /**
   * file: URIs are read in place; any other URI is copied into the cache once and reused while its
   * cache key stays the same.
   */
  private fun source(uri: String): File {
    val parsed = Uri.parse(uri)
    if (parsed.scheme == ContentResolver.SCHEME_FILE) return File(requireNotNull(parsed.path))
    val context = requireNotNull(appContext.reactContext)
    val modified = try {
      context.contentResolver.query(parsed, arrayOf(DocumentsContract.Document.COLUMN_LAST_MODIFIED), null, null, null)
        ?.use { if (it.moveToFirst()) it.getLong(0) else null }
    } catch (error: Exception) {
      null
    } ?: (System.currentTimeMillis() / 300_000L)
    // The key joins the URI with the modification value, so an edited document gets a new copy
    // instead of a stale one.
    val file = File(cache(), "source-${digest("$uri|$modified")}")
    if (file.exists()) return file
    val temp = File(cache(), "${file.name}.tmp")
    try {
      context.contentResolver.openInputStream(parsed)!!.use { input ->
        val limit = 1024L * 1024L * 1024L
        var copied = 0L
        FileOutputStream(temp).use { output ->
          val buffer = ByteArray(64 * 1024)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            copied += read
            if (copied > limit) throw IllegalStateException("File is too large for this reader.")
            output.write(buffer, 0, read)
          }
        }
      }
      // The copy is written to a .tmp file and renamed, so a readable source file exists only when
      // it is complete.
      if (!temp.renameTo(file)) throw IllegalStateException("Could not prepare file.")
      return file
    } finally {
      // After a successful rename the temp file is gone and this delete does nothing; after a
      // failure it removes the partial copy.
      temp.delete()
    }
  }

  /**
   * Keys derived files by path, length and modification time, so a changed source produces new
   * page and entry files.
   */
  private fun sourceKey(file: File): String = digest("${file.path}|${file.length()}|${file.lastModified()}")

  // Renders a rounded PNG of the app icon into the cache and returns its file URI.
  internal fun iconFile(context: Context, pkg: String): String {
    val packageInfo = context.packageManager.getPackageInfo(pkg, 0)
    // 60 dp in pixels, kept between 96 and 180. At density 2.0 this is 120; at density 3.5 the 210
    // result is capped to 180.
    val size = (60 * context.resources.displayMetrics.density).toInt().coerceIn(96, 180)
    val directory = File(context.cacheDir, "stow-app-icons").apply { mkdirs() }
    // The rounding style is part of the cache identity.
    val output = File(directory, "${digest("square-v2|$pkg|${packageInfo.lastUpdateTime}|$size")}.png")
    // A file under 32 bytes is not treated as a usable PNG and is drawn again.
    if (!output.exists() || output.length() < 32) {
      val icon = context.packageManager.getApplicationIcon(pkg)
      val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
      try {
        val canvas = Canvas(bitmap)
        // The corner radius is 23% of the side, for example 27.6 px on a 120 px icon.
        val corner = size * .23f
        val mask = Path().apply { addRoundRect(RectF(0f, 0f, size.toFloat(), size.toFloat()), corner, corner, Path.Direction.CW) }
        canvas.clipPath(mask)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && icon is AdaptiveIconDrawable) {
          icon.background?.run { setBounds(0, 0, size, size); draw(canvas) }
          icon.foreground?.run { setBounds(0, 0, size, size); draw(canvas) }
        } else {
          // Non-adaptive icons are drawn inset on a light backing.
          canvas.drawColor(Color.rgb(245, 245, 245))
          val inset = (size * .06f).toInt()
          icon.setBounds(inset, inset, size - inset, size - inset)
          icon.draw(canvas)
        }
        // Each render uses its own uniquely named temp file, so the two renders iconWork allows do
        // not overwrite each other's output.
        val temp = File.createTempFile("icon-", ".tmp", directory)
        try {
          temp.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
          if (!temp.renameTo(output)) throw IllegalStateException("Icon unavailable")
        } finally { temp.delete() }
      } finally { bitmap.recycle() }
    }
    return Uri.fromFile(output).toString()
  }

  override fun definition() = ModuleDefinition {
    Name("StowStorage")
    Events("updateProgress", "homePressed")
    View(StowPaneView::class) {
      GroupView<StowPaneView> { }
      Prop("active") { view, value: Boolean -> view.setActive(value) }
      Prop("swipeEnabled") { view, value: Boolean -> view.swipeEnabled = value }
      Prop("scopeKey") { view, value: String -> view.updateScope(value) }
      Prop("routeKey") { view, value: String -> view.updateRoute(value) }
    }
    View(StowAppsView::class) {
      Events("onGridAction")
      Prop("resetKey") { view, value: String -> view.resetScroll(value) }
      Prop("initialOffset") { view, value: Double -> view.setOffset(value) }
      Prop("paletteJson") { view, value: String -> PaletteSetter(view, value) }
      Prop("active") { view, value: Boolean -> view.setActive(value) }
      Prop("itemsJson") { view, value: String -> view.setItems(value) }
      Prop("navigationScope") { view, value: String -> view.setNavigationScope(value) }
      Prop("editing") { view, value: Boolean -> view.setEditing(value) }
      Prop("textOnly") { view, value: Boolean -> view.setTextOnly(value) }
    }
    View(StowTabsView::class) {
      Events("onTabSelect")
      Prop("scopeKey") { view, value: String -> view.setScope(value) }
      Prop("paletteJson") { view, value: String -> SetPalette(view, value) }
      Prop("tabsJson") { view, value: String -> view.setTabs(value) }
      Prop("selectionJson") { view, value: String -> view.setSelection(value) }
      Prop("disabled") { view, value: Boolean -> view.setDisabled(value) }
    }
    AsyncFunction("selectTab") { scopeKey: String, key: String ->
      StowNavigation.selectId(scopeKey, key)
    }.runOnQueue(Queues.MAIN)
    Function("hasSecureDeviceLock") {
      (requireNotNull(appContext.reactContext).getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
        .isDeviceSecure
    }
    // Records a home button press that arrives while the app is running and tells JavaScript at
    // once.
    OnNewIntent { intent ->
      if (intent.action == Intent.ACTION_MAIN && intent.hasCategory(Intent.CATEGORY_HOME)) {
        homePending = true
        sendEvent("homePressed", emptyMap())
      }
    }
    Function("allFilesAllowed") { allowed() }
    Function("primaryRoot") {
      val canonical = Environment.getExternalStorageDirectory().canonicalFile
      if (!canonical.isDirectory) {
        throw IllegalStateException("Internal storage is not available.")
      }
      canonical.path
    }
    // Reports whether a home press is waiting and clears it. The running flag, the launch intent
    // (first call only) and a stored preference each count, and the flag and preference are
    // cleared on every call.
    Function("consumeHome") {
      val prefs = requireNotNull(appContext.reactContext).getSharedPreferences("stow-home", Context.MODE_PRIVATE)
      val startIntent = appContext.currentActivity?.intent
      val initial = !initialHomeConsumed && startIntent?.action == Intent.ACTION_MAIN &&
        startIntent.hasCategory(Intent.CATEGORY_HOME)
      initialHomeConsumed = true
      val pending = homePending || initial || prefs.getBoolean("pending", false)
      homePending = false
      prefs.edit().remove("pending").apply()
      pending
    }
    AsyncFunction("openLauncherApps") {
      val context = requireNotNull(appContext.reactContext)
      context.startActivity(Intent(context, StowAppsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.runOnQueue(Queues.MAIN)
    // On Android 10 and later the home role is checked first; otherwise the default home activity
    // is resolved and its package compared with this app's.
    Function("isDefaultHome") {
      val context = requireNotNull(appContext.reactContext)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
        context.getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_HOME) == true
      ) return@Function true
      val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
      @Suppress("DEPRECATION")
      val resolved = context.packageManager.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY)
      resolved?.activityInfo?.packageName == context.packageName
    }
    AsyncFunction("chooseHome") {
      requireNotNull(appContext.reactContext).startActivity(
        Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("appIcon") Coroutine { packageName: String ->
      iconWork.withPermit {
        iconFile(requireNotNull(appContext.reactContext), packageName)
      }
    }
    // Launchable apps with their labels; icons are loaded separately through appIcon.
    AsyncFunction("installedApps") Coroutine { refresh: Boolean ->
      val context = requireNotNull(appContext.reactContext)
      // Registers the package receiver on first use, so later installs and removals clear the
      // catalogue.
      watchApps(context)
      val cached = appCatalogue
      // Without refresh, a catalogue built less than 10 seconds ago is returned as it is.
      if (!refresh && cached != null && SystemClock.uptimeMillis() - appCatalogueAt < 10_000) {
        return@Coroutine Bundle().apply { putString("encoded", JSONArray(cached).toString()); putLong("revision", iconRevision) }
      }
      val packages = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        context.packageManager.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
      else @Suppress("DEPRECATION") context.packageManager.getInstalledApplications(0))
        .filter { context.packageManager.getLaunchIntentForPackage(it.packageName) != null }
      val catalogue = packages.map { info ->
        val label = context.packageManager.getApplicationLabel(info).toString()
        // A blank label falls back to the last package segment with underscores as spaces, so
        // "org.sample.photo_viewer" shows as "Photo viewer". Other labels have runs of whitespace
        // collapsed to single spaces.
        val fallback = info.packageName.substringAfterLast('.').replace('_', ' ').ifBlank { info.packageName }
        val display = if (label.isBlank()) fallback.replaceFirstChar { it.titlecase(Locale.ROOT) }
        else label.replace(Regex("\\s+"), " ")
        mapOf("packageName" to info.packageName, "label" to display)
      }
      appCatalogue = catalogue
      appCatalogueAt = SystemClock.uptimeMillis()
      // The revision goes back with the list so JavaScript can compare it with the revision it
      // already has.
      Bundle().apply { putString("encoded", JSONArray(catalogue).toString()); putLong("revision", iconRevision) }
    }
    AsyncFunction("requestUninstall") { packageName: String ->
      val context = requireNotNull(appContext.reactContext)
      // Refuses this app's own package and any name with characters other than letters, digits,
      // underscores and dots.
      if (packageName == context.packageName || !packageName.matches(Regex("[a-zA-Z0-9_.]+"))) {
        throw IllegalArgumentException("Invalid app")
      }
      context.startActivity(
        Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName"))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
      // Clears the catalogue so the next installedApps call rebuilds it; the receiver also clears
      // it if the app is removed.
      appCatalogue = null
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("openApp") { packageName: String ->
      val context = requireNotNull(appContext.reactContext)
      val intent = context.packageManager.getLaunchIntentForPackage(packageName)
      // Resolves false when the package has no launch intent, instead of failing.
      if (intent == null) false else {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
      }
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("scanFile") { uri: String ->
      val context = appContext.reactContext
      val path = Uri.parse(uri).path
      // Only file: URIs are handed to the media scanner; other URIs, or a missing context, resolve
      // without doing anything.
      if (context != null && path != null && uri.startsWith("file:")) {
        MediaScannerConnection.scanFile(context, arrayOf(path), null, null)
      }
    }
    // File listing and thumbnail decoding run as coroutines.
    AsyncFunction("listFiles") Coroutine { path: String ->
      val directory = File(path)
      if (!directory.isDirectory) {
        throw IllegalArgumentException("Folder is not in local storage.")
      }
      val encoded = JSONArray()
      // An unreadable folder gives a null listing and yields an empty array.
      directory.listFiles()?.forEach { child ->
        encoded.put(JSONObject().apply {
          put("path", child.path)
          put("name", child.name)
          put("directory", child.isDirectory)
          // Sizes go out as doubles, and the extension key is added only for files, lowercased.
          put("size", child.length().toDouble())
          put("modified", child.lastModified())
          child.takeIf(File::isFile)?.extension?.lowercase(Locale.ROOT)?.let { put("extension", it) }
        })
      }
      encoded.toString()
    }
    AsyncFunction("pdfInfo") { path: String ->
      ParcelFileDescriptor.open(source(path), ParcelFileDescriptor.MODE_READ_ONLY).use { file ->
        PdfRenderer(file).use { renderer -> mapOf("pages" to renderer.pageCount) }
      }
    }
    // Rendered pages go through the same bounded cache as archive extraction.
    AsyncFunction("pdfPage") { path: String, index: Int, maxWidth: Int ->
      val source = source(path)
      // The cached page name includes the source key, page index and requested width, so each
      // combination is rendered once.
      val target = File(cache(), "pdf-${sourceKey(source)}-$index-$maxWidth.jpg")
      if (!target.exists()) {
        ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY).use { file ->
          PdfRenderer(file).use { renderer ->
            // Scale to the requested width, capped by page height and total pixel area.
            renderer.openPage(index).use { page ->
              val scale = minOf(
                maxWidth.coerceIn(320, 1600).toFloat() / page.width,
                10_000f / page.height,
                kotlin.math.sqrt(6_000_000.0 / (page.width.toDouble() * page.height)).toFloat(),
              )
              val bitmap = Bitmap.createBitmap(
                (page.width * scale).toInt().coerceAtLeast(1),
                (page.height * scale).toInt().coerceAtLeast(1),
                Bitmap.Config.ARGB_8888,
              )
              try {
                // The white fill gives transparent page areas a white background in the JPEG.
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                target.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
              } catch (error: Exception) {
                // A partly written JPEG is removed so later calls do not treat it as a finished
                // page.
                target.delete()
                throw error
              } finally {
                bitmap.recycle()
              }
            }
          }
        }
      }
      Uri.fromFile(target).toString()
    }
    AsyncFunction("archiveEntries") { path: String ->
      ZipFile(source(path)).use { archive ->
        buildList {
          // Directories are skipped and not counted; the limit applies to the file entries already
          // collected.
          archive.entries().asSequence().forEach { entry ->
            if (size >= 10000) throw IllegalStateException("Archive contains too many entries.")
            // ZipEntry.size is -1 when the archive does not record it.
            if (!entry.isDirectory) add(mapOf("name" to entry.name, "size" to entry.size.toDouble()))
          }
        }
      }
    }
    AsyncFunction("archiveEntry") { path: String, entry: String ->
      val source = source(path)
      // The extension is the letters and digits after the last dot, up to eight characters;
      // "scans/page.JPEG" gives "JPEG" and a name without a dot gives "bin".
      val extension = entry.substringAfterLast('.', "bin").filter(Char::isLetterOrDigit).take(8)
      val target = File(cache(), "entry-${sourceKey(source)}-${digest(entry)}.$extension")
      if (!target.exists()) {
        ZipFile(source).use { archive ->
          val item = checkNotNull(archive.getEntry(entry)) { "Archive entry not found." }
          // The recorded size is checked first, but it can be -1 or wrong, so the copy loop below
          // enforces the same 64 MiB limit on the bytes actually read.
          if (item.isDirectory || item.size > 64L * 1024 * 1024) {
            throw IllegalArgumentException("Archive entry is too large.")
          }
          val temp = File(cache(), "${target.name}.tmp")
          try {
            archive.getInputStream(item).use { input ->
              FileOutputStream(temp).use { output ->
                val buffer = ByteArray(64 * 1024)
                var copied = 0L
                while (true) {
                  val read = input.read(buffer)
                  if (read < 0) break
                  copied += read
                  if (copied > 64L * 1024 * 1024) {
                    throw IllegalStateException("Archive entry is too large.")
                  }
                  output.write(buffer, 0, read)
                }
              }
            }
            if (!temp.renameTo(target)) throw IllegalStateException("Could not extract entry.")
          } finally {
            temp.delete()
          }
        }
      }
      Uri.fromFile(target).toString()
    }
    AsyncFunction("thumbnail") Coroutine { path: String, sourceType: String ->
      thumbnailWork.withPermit {
        val decoded = when (sourceType) {
          "image" -> {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, options)
            var sample = 1
            // Doubles the sample size while the next halving still leaves both sides at least 288.
            // A 4000x3000 image ends at sample 8, which decodes to about 500x375.
            while (options.outWidth / (sample * 2) >= 288 && options.outHeight / (sample * 2) >= 288) sample *= 2
            BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
          }
          "video" -> {
            val retriever = MediaMetadataRetriever()
            try {
              retriever.setDataSource(path)
              // The frame comes from the sync frame nearest one second in, scaled to fit within
              // 288x288. Scaled frames need O_MR1; below it the frame comes back full size.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                retriever.getScaledFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 288, 288)
              } else retriever.getFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            } finally {
              retriever.release()
            }
          }
          else -> null
        }
        if (decoded == null) {
          null
        } else {
          try {
            // Crops the centred square; for 500x375 the side is 375 and the left offset is 62.
            val side = minOf(decoded.width, decoded.height)
            ByteArrayOutputStream().also { output ->
              Bitmap.createBitmap(decoded, (decoded.width - side) / 2, (decoded.height - side) / 2, side, side)
                .compress(Bitmap.CompressFormat.JPEG, 78, output)
            }.toByteArray()
          } finally {
            decoded.recycle()
          }
        }
      }
    }
    AsyncFunction("openExternal") { uri: String, name: String, mimeType: String ->
      val context = requireNotNull(appContext.reactContext)
      var target = Uri.parse(uri)
      // file: URIs are wrapped by the app's FileProvider, so the receiving app reads through a
      // content URI with the read grant below.
      if (target.scheme == ContentResolver.SCHEME_FILE) {
        val authority = "${context.packageName}.SharingFileProvider"
        target = FileProvider.getUriForFile(context, authority, File(requireNotNull(target.path)))
      }
      val type = if (mimeType.isBlank()) {
        MimeTypeMap.getSingleton()
          .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase(Locale.ROOT)) ?: "*/*"
      } else mimeType
      val intent = Intent(Intent.ACTION_VIEW).setDataAndType(target, type)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      val activity = requireNotNull(appContext.currentActivity)
      // Started from the current activity and shown in a chooser, so the user picks the viewer.
      activity.startActivity(Intent.createChooser(intent, "Open with"))
    }.runOnQueue(Queues.MAIN)
    // Opens the all-files access settings; the promise settles when the activity returns to the foreground.
    AsyncFunction("requestAllFiles") { promise: Promise ->
      when {
        allowed() -> promise.resolve(true)
        Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> promise.resolve(false)
        appContext.currentActivity == null -> promise.reject("NO_ACTIVITY", "Open Stow and try again.", null)
        waiting != null -> promise.reject("BUSY", "Finish the current permission request.", null)
        else -> {
          waiting = promise
          val activity = requireNotNull(appContext.currentActivity)
          try {
            activity.startActivity(
              Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:${activity.packageName}"),
              ),
            )
          } catch (error: Exception) { waiting = null
            promise.reject("ACCESS_SETTINGS", "Could not open file access settings.", error)
          }
        }
      }
    }
    Function("cancelUpdate") { StowUpdater.cancel() }
    AsyncFunction("checkUpdate") { StowUpdater.checkRelease(requireNotNull(appContext.reactContext)) }
    AsyncFunction("downloadUpdate") {
      // Progress reaches JavaScript through ProgressSender bound to this module.
      StowUpdater.download(requireNotNull(appContext.reactContext), ProgressSender(this@StowStorageModule))
    }
    AsyncFunction("installUpdate") { StowUpdater.install(requireNotNull(appContext.reactContext)) }
      .runOnQueue(Queues.MAIN)
    OnActivityEntersForeground {
      StowAnimationPolicy.foreground = true
      // Returning from the settings screen settles the open request with the current access state.
      // The foreground flag is set on every return.
      waiting?.resolve(allowed())
      waiting = null
    }
    OnActivityEntersBackground {
      StowAnimationPolicy.foreground = false
    }
    OnDestroy {
      try {
        // Uses the stored application context, because the receiver was registered on it.
        appReceiver?.let { receiverContext?.unregisterReceiver(it) }
      } catch (error: Exception) {
        // The receiver may already be unregistered.
      }
      appReceiver = null
      receiverContext = null
      // An unanswered access request is rejected so the JavaScript promise does not stay open
      // after the module goes away.
      waiting?.reject("CANCELLED", "File access request cancelled.", null); waiting = null
    }
  }

  /**
   * Synchronized with the early return, so concurrent installedApps calls register only one
   * receiver.
   */
  @Synchronized
  internal fun watchApps(context: Context) {
    if (appReceiver != null) return
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(receiverContext: Context?, intent: Intent?) {
        // Any add, remove or replace of a package clears the catalogue and bumps the revision that
        // installedApps reports.
        appCatalogue = null
        iconRevision += 1
      }
    }
    val filter = IntentFilter().apply {
      addAction(Intent.ACTION_PACKAGE_ADDED)
      addAction(Intent.ACTION_PACKAGE_REMOVED)
      addAction(Intent.ACTION_PACKAGE_REPLACED)
      // Package broadcasts carry package: data URIs, and a filter without this scheme would not
      // match them.
      addDataScheme("package")
    }
    // Android 13 and later accept an export flag, and this receiver is registered as not exported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Registered on the application context, so the receiver stays valid when the activity
      // changes.
      context.applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      context.applicationContext.registerReceiver(receiver, filter)
    }
    appReceiver = receiver
    receiverContext = context.applicationContext
  }
}
