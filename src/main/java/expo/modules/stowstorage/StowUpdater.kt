/*
 * Checks a release endpoint for a newer build of the app, downloads that APK into the cache,
 * verifies it and hands it to the system installer. release() fetches and validates the JSON
 * description. checkRelease compares its version code with the installed one and reports whether a
 * verified file is already stored. download streams to a temp file, checks size, SHA-256, package,
 * version code and signers, then renames it to the fixed path that install reads and re-verifies.
 * Two process-wide flags are shared: downloading allows one download at a time, and cancelled, set
 * by cancel(), aborts it.
 */
package expo.modules.stowstorage

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

internal object StowUpdater {
    /**
     * Set by cancel() from any thread and polled by download between reads and once more before
     * the final rename.
     */
    private val cancelled = AtomicBoolean(false)
    private val downloading = AtomicBoolean(false)
    /**
     * 200 MiB (209,715,200 bytes), the ceiling for the declared size, the response length and the
     * bytes actually streamed.
     */
    private const val MAX = 200L * 1024L * 1024L

    private data class Release(val version: String, val code: Long, val url: String, val hash: String, val size: Long)

    /**
     * From P on the long code includes the major part; older releases only expose the int code.
     */
    private fun code(info: PackageInfo) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()

    private fun installed(context: Context) =
        context.packageManager.getPackageInfo(context.packageName, flags())

    /**
     * Signing flags are requested so signatures() can read signers from both the installed package
     * and the archive.
     */
    private fun flags() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

    private fun connection(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        // Redirects are not followed, so a 3xx response fails the 200 check instead of landing on
        // another host.
        connectTimeout = 15_000; readTimeout = 20_000; instanceFollowRedirects = false
        setRequestProperty("Cache-Control", "no-cache")
    }

    private fun release(): Release {
        val c = connection("https://release-host.example/api/release")
        return try {
            require(c.responseCode == 200) { "Could not check for updates. Try again." }
            val text = c.inputStream.bufferedReader().use { it.readText() }
            // The body is read completely before this length check, which rejects anything of
            // 16,384 characters or more.
            require(text.length < 16_384)
            val json = JSONObject(text)
            val url = json.getString("url")
            val uri = Uri.parse(url)
            // Only HTTPS downloads from the known hosts on the default port are accepted.
            require(uri.scheme == "https" && uri.host in setOf("app-mirror.example", "release-host.example") && uri.userInfo == null && (uri.port == -1 || uri.port == 443)) {
                "Invalid update address."
            }
            // The path must be /downloads/<64 lowercase hex>/Stow-x.y.z.apk, and that hex segment
            // is the expected SHA-256.
            val match = Regex("^/downloads/([a-f0-9]{64})/Stow-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk$").matchEntire(uri.path ?: "") ?: throw IllegalStateException("Invalid update file.")
            // If the JSON has no sha256 field the path segment is used, so the check below passes;
            // a differing sha256 is rejected.
            val hash = json.optString("sha256", match.groupValues[1])
            require(hash == match.groupValues[1]) { "Invalid update checksum." }
            val version = json.getString("version")
            val code = json.getLong("versionCode")
            // A size of 0 means unknown; the check below allows up to MAX inclusive, since size <
            // MAX + 1.
            val size = json.optLong("size", 0L)
            require(version.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+")) && code in 1L..Int.MAX_VALUE.toLong() && 0L <= size && size < MAX + 1) {
                "Invalid update information."
            }
            Release(version, code, url, hash, size)
        } finally {
            c.disconnect()
        }
    }

    fun checkRelease(context: Context): Map<String, Any> {
        val current = installed(context)
        val release = release()
        // A stored file that is not newer than the installed app is removed so install cannot use
        // it.
        if (release.code <= code(current)) file(context).delete()
        // A missing or stale file makes getPackageArchiveInfo return null or fail the version
        // check, so ready becomes false.
        val ready = try { verify(context, file(context), release.code); true } catch (e: Exception) { false }
        return mapOf(
            "currentVersion" to (current.versionName ?: ""),
            "version" to release.version,
            "available" to (release.code > code(current)),
            "ready" to ready
        )
    }

    private fun file(context: Context): File {
        val directory = File(context.cacheDir, "stow-updates")
        directory.mkdirs()
        return File(directory, "Stow-update.apk")
    }

    private fun signatures(info: PackageInfo): Set<String> {
        val array = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners
        else @Suppress("DEPRECATION") info.signatures
        // Signers are compared as hex certificate strings; a null array gives an empty set, which
        // verify rejects.
        return array?.map { it.toCharsString() }?.toSet() ?: emptySet()
    }

    /**
     * install passes no expected code, so any archive of this package newer than the installed one
     * is accepted.
     */
    private fun verify(context: Context, file: File, expected: Long? = null) {
        val archive = context.packageManager.getPackageArchiveInfo(file.path, flags())
            ?: throw IllegalStateException("Update file could not be read.")
        val current = installed(context)
        require(archive.packageName == context.packageName &&
            code(archive) > code(current) && (expected == null || code(archive) == expected)) {
            "This update is not compatible with Stow."
        }
        // The update must be signed by exactly the same signers as the installed app.
        val trusted = signatures(current)
        val candidate = signatures(archive)
        require(trusted.isNotEmpty() && trusted == candidate) {
            "Update signature does not match Stow."
        }
    }

    fun cancel() { cancelled.set(true) }

    fun download(context: Context, progress: (Long, Long) -> Unit): String {
        // A second concurrent call fails at once; the flag is cleared in the outer finally.
        if (!downloading.compareAndSet(false, true)) throw IllegalStateException("An update is already downloading.")
        // Clearing here means a cancel() issued before this point has no effect on this run.
        cancelled.set(false)
        val destination = file(context)
        val partial = File(destination.parentFile, "download.tmp")
        try {
            val release = release()
            require(release.code > code(installed(context))) { "Stow is up to date." }
            val c = connection(release.url)
            try {
                require(c.responseCode == 200) { "Update download is unavailable. Try again." }
                // The declared size wins; otherwise Content-Length is used, and its -1 for unknown
                // becomes 0.
                val total = if (release.size > 0L) release.size else c.contentLengthLong.coerceAtLeast(0L)
                require(total <= MAX) { "Update is too large." }
                val digest = MessageDigest.getInstance("SHA-256")
                var downloaded = 0L
                var reported = 0L
                c.inputStream.use { input ->
                    FileOutputStream(partial).use { output ->
                        val buffer = ByteArray(65_536)
                        while (true) {
                            if (cancelled.get()) throw IllegalStateException("Download cancelled.")
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloaded += read
                            require(downloaded <= MAX) { "Update is too large." }
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            val now = SystemClock.elapsedRealtime()
                            // Progress is throttled to one callback per 250 ms of elapsed time.
                            if (now - reported > 250L) {
                                progress(downloaded, total)
                                reported = now
                            }
                        }
                    }
                }
                // With a known total the length must match exactly, e.g. 4,999,000 of 5,000,000
                // bytes fails; with total 0 any non-empty body passes.
                require(downloaded > 0L && (total == 0L || downloaded == total)) { "Update download is incomplete." }
                // Two lowercase hex digits per byte give 64 characters, the same form the path
                // pattern requires.
                val hash = digest.digest().joinToString("") { "%02x".format(it) }
                require(hash == release.hash) { "Update could not be verified. Try again." }
                verify(context, partial, release.code)
                // A cancel that arrives during verification still stops before the stored file is
                // replaced.
                if (cancelled.get()) throw IllegalStateException("Download cancelled.")
                if (destination.exists()) destination.delete()
                // The rename stays inside the update directory; a failure leaves no stored file,
                // because the old one was deleted first.
                check(partial.renameTo(destination)) { "Could not save update." }
                progress(downloaded, downloaded)
                return release.version
            } finally {
                c.disconnect()
            }
        } finally {
            // After a successful rename this delete finds nothing; on any failure it removes the
            // partial file.
            partial.delete()
            downloading.set(false)
        }
    }

    fun install(context: Context): String {
        val apk = file(context)
        require(apk.exists()) { "Download the update first." }
        verify(context, apk)
        // Without permission to install unknown apps, the settings screen is opened and the caller
        // must call install again once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return "permission"
        }
        // Needs a FileProvider registered under this authority that covers the cache directory, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
        context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK))
        return "installer"
    }
}
