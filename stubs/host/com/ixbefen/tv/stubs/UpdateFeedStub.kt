// Stand-in part of OutsideServers: the app-update feed (update/latest.json) and its APK (update/apk/<versionCode>.apk).
package com.ixbefen.tv.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object UpdateFeedStub {
    class Release(val versionCode: Long, val versionName: String, val changelog: String)

    /** The published releases; the feed offers the highest versionCode. */
    val releases = mutableListOf(Release(3, "1.2.0", "修复若干问题"))

    fun install(server: HttpServer) {
        server.createContext("/update/") { ex ->
            val path = ex.requestURI.path.removePrefix("/update/")
            val latest = synchronized(releases) { releases.maxByOrNull { it.versionCode } }
            val apkCode = path.removePrefix("apk/").removeSuffix(".apk").toLongOrNull()
            val apk = synchronized(releases) { releases.firstOrNull { path.startsWith("apk/") && it.versionCode == apkCode } }
            when {
                path == "latest.json" && latest != null -> OutsideServers.sendJson(ex, Gson().toJson(mapOf(
                    "versionName" to latest.versionName,
                    "versionCode" to latest.versionCode,
                    "changelog" to latest.changelog,
                    "apkUrl" to "${OutsideServers.base}/update/apk/${latest.versionCode}.apk",
                )))
                apk != null -> OutsideServers.send(ex, 200, apkBytes(apk), "application/vnd.android.package-archive")
                else -> OutsideServers.sendJson(ex, "{\"error\":\"not found\"}", 404)
            }
        }
    }

    /** A placeholder APK: a zip holding one text entry that names the release. */
    fun apkBytes(release: Release): ByteArray {
        val bytes = ByteArrayOutputStream()
        // The archive holds only release.txt, with no AndroidManifest.xml, code or signature, so
        // Android's package installer would reject it, whereas a real update APK installs.
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("release.txt"))
            zip.write("com.ixbefen.tv ${release.versionName} (${release.versionCode})".toByteArray())
            zip.closeEntry()
        }
        return bytes.toByteArray()
    }
}
