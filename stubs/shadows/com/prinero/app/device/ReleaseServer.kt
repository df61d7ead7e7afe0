// Stand-in for the release server (release-host.example), which can't be had here: a small HTTPS
// server on this machine's port 443. It serves /api/release as computed from the APK it is given
// (version and version code as aapt reads them, SHA-256, size) and that APK, read at each request,
// under the download path that names its hash. -Djdk.net.hosts.file points the release names at
// this machine, and the trust store holds the certificate made for them (build/android.sh).
package com.prinero.app.device

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class ReleaseServer(apk: File, keys: File = File(System.getProperty("release.dir"), "server.p12")) : AutoCloseable {
  private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

  init {
    val badging = ProcessBuilder("aapt", "dump", "badging", apk.path).start().inputStream.bufferedReader().readText()
    fun field(name: String) = Regex("$name='([^']*)'").find(badging)!!.groupValues[1]
    val hash = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
    val path = "/downloads/$hash/Stow-${field("versionName")}.apk"
    val release = JSONObject().put("version", field("versionName")).put("versionCode", field("versionCode").toLong())
      .put("url", "https://release-host.example$path").put("sha256", hash).put("size", apk.length()).toString()
    val password = "changeit".toCharArray()
    val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, password) } }
    val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
    server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
    server.createContext("/") { exchange ->
      val body = when (exchange.requestURI.path) {
        "/api/release" -> release.toByteArray()
        path -> apk.readBytes()
        else -> null
      }
      exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
      exchange.responseBody.use { output -> body?.let(output::write) }
    }
    server.start()
  }

  override fun close() = server.stop(0)
}
