/*
 * Exercises the module's file functions through the host, the way JS calls them. The tests cover
 * the all-files permission request, listing the storage root, counting and rendering PDF pages,
 * listing and extracting archives, thumbnails, sharing a file through the provider, and trimming
 * the reader cache. Fixture files are written under the external storage directory with file(),
 * pdf() and zip(). A @Before step resets the all-files app op, so each test starts with access
 * denied. Some calls return plain values; others return a Promise whose settled, value and code
 * fields the tests read.
 */
package com.prinero.app

import android.Manifest
import android.app.AppOpsManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.provider.Settings
import expo.modules.kotlin.Promise
import expo.modules.stowstorage.StowStorageModule
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.util.DataSource

class FilesTest : HostTest() {
  /**
   * The canonical path is used so comparisons with the paths the module reports, such as
   * primaryRoot, match exactly.
   */
  private val storage = Environment.getExternalStorageDirectory().canonicalFile
  /**
   * Creates only the missing parent directories. The file itself is left for the caller to write.
   */
  private fun file(name: String) = File(storage, name).apply { parentFile!!.mkdirs() }
  private fun uri(file: File) = Uri.fromFile(file).toString()
  /**
   * Granting MANAGE_EXTERNAL_STORAGE is what makes allFilesAllowed turn true once deny() has reset
   * the app op.
   */
  private fun allow() = shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)

  // Robolectric allows every app op; a phone leaves this one to the permission until the user grants it.
  @Before
  fun deny() = shadowOf(app.getSystemService(AppOpsManager::class.java))
    .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)

  /**
   * Two pages of 200 by 100 points each have a 2:1 aspect ratio, so rendering a page 500 px wide
   * gives 500 by 250.
   */
  private fun pdf(name: String) = file(name).also { out ->
    PDDocument().use { doc -> repeat(2) { doc.addPage(PDPage(PDRectangle(200f, 100f))) }; doc.save(out) }
  }

  /**
   * Each map entry becomes one zip entry with its text as content. A name ending in "/" with empty
   * text serves as a directory entry.
   */
  private fun zip(name: String, entries: Map<String, String>) = file(name).also { out ->
    ZipOutputStream(out.outputStream()).use { zip -> entries.forEach { (entry, text) -> zip.putNextEntry(ZipEntry(entry)); zip.write(text.toByteArray()) } }
  }

  @Test
  fun allFilesRequestResolvesAtOnceWhenAllowedElseOnReturnFromSettings() {
    // This is false because deny() left the app op at its default and no permission has been
    // granted yet.
    assertEquals(false, call("allFilesAllowed"))
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // The promise stays pending while the Settings screen is open. A second request made meanwhile
    // rejects at once with BUSY.
    val promise = call("requestAllFiles") as Promise
    assertFalse(promise.settled)
    val settings = shadowOf(controller.get()).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
    assertEquals("package:${app.packageName}", settings.dataString)
    assertEquals("BUSY", (call("requestAllFiles") as Promise).code)
    allow()
    // Pausing and resuming stands in for the user coming back from Settings, and that is when the
    // pending promise resolves with true.
    controller.pause().resume()
    assertEquals(true, promise.value)
    assertEquals(true, call("allFilesAllowed"))
    // Once access is allowed, a new request resolves immediately without opening Settings.
    assertEquals(true, (call("requestAllFiles") as Promise).value)
  }

  @Test
  fun allFilesRequestFailsWithoutActivityOrSettingsAndIsCancelledAtDestroy() {
    // No activity has been built yet, so the request has nothing to start Settings from.
    assertEquals("NO_ACTIVITY", (call("requestAllFiles") as Promise).code)
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // With checkActivities on, starting an intent that no activity resolves fails, and the request
    // rejects with ACCESS_SETTINGS.
    shadowOf(app).checkActivities(true)
    assertEquals("ACCESS_SETTINGS", (call("requestAllFiles") as Promise).code)
    shadowOf(app).checkActivities(false)
    val pending = call("requestAllFiles") as Promise
    // Destroying the activity while the request is pending rejects it with CANCELLED.
    controller.pause().stop().destroy()
    assertEquals("CANCELLED", pending.code)
  }

  @Test
  fun storageRootListsItsEntriesAndScansFiles() {
    assertEquals(storage.path, call("primaryRoot"))
    file("Docs/Report.PDF").writeText("abc")
    val entries = JSONArray(call("listFiles", file("Docs").path) as String)
    val report = entries.getJSONObject(0)
    assertEquals(file("Docs/Report.PDF").path, report.getString("path"))
    assertEquals("Report.PDF", report.getString("name"))
    assertEquals(false, report.getBoolean("directory"))
    // The size is 3 because the file holds "abc", and the extension is lower-cased from "PDF".
    assertEquals(3.0, report.getDouble("size"), 0.0)
    assertEquals("pdf", report.getString("extension"))
    // listFiles given a file rather than a folder fails with this message.
    assertEquals("Folder is not in local storage.", error("listFiles", file("Docs/Report.PDF").path))
    call("scanFile", uri(file("Docs/Report.PDF")))
    call("scanFile", "content://media/1")
    // Only the file URI reaches the media scanner; the content URI adds no saved path.
    assertEquals(setOf(file("Docs/Report.PDF").path), ShadowMediaScannerConnection.getSavedPaths())
  }

  @Test
  fun pdfPagesAreCountedAndRenderedToScaledCachedJpegs() {
    val pdf = pdf("a.pdf")
    assertEquals(mapOf("pages" to 2), call("pdfInfo", uri(pdf)))
    val content = Uri.parse("content://test.files/a.pdf")
    // Registering the bytes under a content URI lets pdfInfo read the same PDF through the content
    // resolver.
    shadowOf(app.contentResolver).registerInputStream(content, ByteArrayInputStream(pdf.readBytes()))
    assertEquals(mapOf("pages" to 2), call("pdfInfo", content.toString()))
    // The page comes back as a file URI inside the cache's stow-reader folder, rendered at the
    // requested width of 500.
    val page = File(Uri.parse(call("pdfPage", uri(pdf), 1.0, 500.0) as String).path!!)
    assertTrue(page.path.startsWith(File(app.cacheDir, "stow-reader").path))
    ImageIO.read(page).let { assertEquals(listOf(500, 250), listOf(it.width, it.height)) }
    ImageIO.read(File(Uri.parse(call("pdfPage", uri(pdf), 0.0, 100.0) as String).path!!)).let { assertEquals(320, it.width) }
    // The modification time is set back to 1,000 ms. Asking for the same page again leaves it at
    // 1,000, which shows the cached file was reused and not rewritten.
    page.setLastModified(1_000)
    call("pdfPage", uri(pdf), 1.0, 500.0)
    assertEquals(1_000, page.lastModified())
  }

  @Test
  fun archivesListFilesAndExtractOneEntry() {
    val zip = zip("a.zip", mapOf("docs/" to "", "docs/readme.TXT" to "hello", "b.bin" to "xy"))
    @Suppress("UNCHECKED_CAST")
    val entries = call("archiveEntries", uri(zip)) as List<Map<String, Any>>
    // The directory entry is left out, sizes come back as doubles, and the entries keep their
    // order in the archive.
    assertEquals(listOf(mapOf("name" to "docs/readme.TXT", "size" to 5.0), mapOf("name" to "b.bin", "size" to 2.0)), entries)
    val extracted = File(Uri.parse(call("archiveEntry", uri(zip), "docs/readme.TXT") as String).path!!)
    assertEquals("hello", extracted.readText())
    // The extracted file keeps the entry's extension with its case, here ".TXT".
    assertTrue(extracted.name.endsWith(".TXT"))
    assertEquals("Archive entry not found.", error("archiveEntry", uri(zip), "missing"))
    // 0..10_000 gives 10,001 entries, an archive that archiveEntries rejects.
    val large = zip("large.zip", (0..10_000).associate { "$it" to "" })
    assertEquals("Archive contains too many entries.", error("archiveEntries", uri(large)))
  }

  @Test
  fun thumbnailsAreSquareJpegsOfImagesAndVideoFrames() {
    val image = file("photo.jpg").also { ImageIO.write(BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "jpg", it) }
    // A 600 by 400 image yields a 400 by 400 thumbnail, a square as large as the shorter side.
    ImageIO.read((call("thumbnail", image.path, "image") as ByteArray).inputStream()).let { assertEquals(listOf(400, 400), listOf(it.width, it.height)) }
    val video = file("clip.mp4").apply { writeText("") }
    // Registers a 288 by 162 frame for this file's path at 1,000,000 µs and a 288 by 288 request.
    // The video thumbnail then comes out 162 by 162.
    ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(video.path), 1_000_000, 288, 288, Bitmap.createBitmap(288, 162, Bitmap.Config.ARGB_8888))
    ImageIO.read((call("thumbnail", video.path, "video") as ByteArray).inputStream()).let { assertEquals(listOf(162, 162), listOf(it.width, it.height)) }
    // A kind other than image or video gives null.
    assertNull(call("thumbnail", image.path, "audio"))
  }

  @Test
  fun openExternalSharesFilesThroughTheProviderInAChooser() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val doc = file("Docs/Report.pdf").apply { writeText("x") }
    call("openExternal", uri(doc), "Report.pdf", "")
    val chooser = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    @Suppress("DEPRECATION") val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals(Intent.ACTION_VIEW, view.action)
    assertEquals("content", view.data!!.scheme)
    // The content URI's authority is the package name followed by ".SharingFileProvider", and the
    // MIME type is taken from the ".pdf" name.
    assertEquals("${app.packageName}.SharingFileProvider", view.data!!.authority)
    assertEquals("application/pdf", view.type)
    assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    // Reading the shared URI back through the content resolver returns the file's text, which
    // shows the provider serves that file.
    assertEquals("x", app.contentResolver.openInputStream(view.data!!)!!.reader().readText())
  }

  @Test
  fun readerCacheDropsTheOldestFilesPastItsBoundButNotRecentOnes() {
    val module = host.module("StowStorage") as StowStorageModule
    val cache = module.cache()
    // setLength makes files of the given size in MiB without writing their bytes. Each then gets
    // an explicit modification time.
    fun sized(name: String, mib: Long, modified: Long) = File(cache, name).also {
      RandomAccessFile(it, "rw").use { file -> file.setLength(mib * 1024 * 1024) }
      it.setLastModified(modified)
    }
    val now = System.currentTimeMillis()
    val oldest = sized("oldest", 150, now - 300_000)
    val older = sized("older", 150, now - 200_000)
    val fresh = sized("fresh", 150, now)
    // After 31 more cache() calls only the oldest of the three 150 MiB files is gone. The two
    // newer files, 300 MiB together, remain.
    repeat(31) { module.cache() }
    assertEquals(listOf(false, true, true), listOf(oldest, older, fresh).map { it.exists() })
  }
}
