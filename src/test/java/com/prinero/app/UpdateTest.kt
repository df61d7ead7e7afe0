/*
 * Runs the self-update flow against a local ReleaseServer that serves an APK copied from the
 * release directory. The tests check for an update, download it while progress events go out, and
 * hand it to the installer once install permission is granted. They also cover downloads that fail
 * verification, fail the signature check, are not compatible, or are cancelled. The @Before step
 * signs the installed app with signer.der, so a download is judged against that key.
 */
package com.prinero.app

import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.provider.Settings
import com.prinero.app.device.ReleaseServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : HostTest() {
  /**
   * The release.dir system property must be set; otherwise File receives null and throws.
   */
  private val release = File(System.getProperty("release.dir"))
  private val saved = File(app.cacheDir, "stow-updates")

  /**
   * Each test gets a temporary copy, so altering it never touches the release file.
   */
  private fun apk(name: String) = File.createTempFile("update", ".apk").also { File(release, name).copyTo(it, true) }

  // The installed app is signed by the key that signs the update (the host's part).
  @Before
  fun signTheInstalledApp() {
    val signer = Signature(File(release, "signer.der").readBytes())
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
      SigningInfo(SigningDetails(arrayOf(signer), SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V3))
  }

  @Test
  fun anUpdateIsFoundDownloadedAndHandedToTheInstaller() {
    ReleaseServer(apk("update-signer.apk")).use {
      // Before the download, the check reports version 1.1.0 as available but not ready. After a
      // successful download, ready turns true.
      assertEquals(mapOf("currentVersion" to "1.0.0", "version" to "1.1.0", "available" to true, "ready" to false), call("checkUpdate"))
      assertEquals("1.1.0", call("downloadUpdate"))
      assertTrue(host.events.any { it.first == "updateProgress" })
      assertEquals(true, (call("checkUpdate") as Map<*, *>)["ready"])
    }
    // Without permission to install packages, installUpdate returns "permission" and opens the
    // unknown-sources settings. Once permission is granted it returns "installer" and starts the
    // install view through the ".updates" provider.
    assertEquals("permission", call("installUpdate"))
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().action)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals("installer", call("installUpdate"))
    val installer = started()
    assertEquals(Intent.ACTION_VIEW, installer.action)
    assertEquals("${app.packageName}.updates", installer.data!!.authority)
    assertEquals("application/vnd.android.package-archive", installer.type)
  }

  @Test
  fun downloadsThatFailTheirChecksKeepNoFile() {
    val corrupt = apk("update-signer.apk")
    ReleaseServer(corrupt).use {
      // Changing one byte of the served copy after the server starts makes verification fail.
      corrupt.writeBytes(corrupt.readBytes().also { it[100] = (it[100] + 1).toByte() })
      assertEquals("Update could not be verified. Try again.", error("downloadUpdate"))
    }
    ReleaseServer(apk("update-other.apk")).use {
      assertEquals("Update signature does not match Stow.", error("downloadUpdate"))
    }
    ReleaseServer(apk("update-foreign.apk")).use {
      assertEquals("This update is not compatible with Stow.", error("downloadUpdate"))
    }
    ReleaseServer(apk("update-signer.apk")).use {
      var cancel = true
      // The listener cancels on the first "updateProgress" event only, then clears its flag so
      // later events are left alone.
      host.addListener { name, _ -> if (name == "updateProgress" && cancel) call("cancelUpdate").also { cancel = false } }
      advance(1_000)
      assertEquals("Download cancelled.", error("downloadUpdate"))
      assertEquals(false, (call("checkUpdate") as Map<*, *>)["ready"])
    }
    // None of the failed or cancelled downloads leaves a file in the stow-updates folder.
    assertEquals(listOf<String>(), saved.list()!!.toList())
    // A good release afterwards is read afresh at the paths the failed downloads used.
    ReleaseServer(apk("update-signer.apk")).use {
      assertEquals("1.1.0", call("downloadUpdate"))
      assertEquals(true, (call("checkUpdate") as Map<*, *>)["ready"])
    }
  }
}
