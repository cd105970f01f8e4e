/*
 * Checks a remote JSON manifest for a version code higher than the installed one, downloads the
 * APK into the cache, confirms the package name and signer match the installed app, then hands the
 * file to the system installer through a FileProvider URI. All network work runs on one
 * single-thread executor, so peek and download calls run one at a time in submission order, and
 * their callbacks fire on that worker thread rather than the caller's. The manifest is read from
 * the primary URL, then the fallback. The APK is tried at the manifest's URL, then at the two
 * fixed URLs. install expects a file that download has produced.
 */
package com.melrimex.akincalendar

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object ApkUpdater {

    const val VERSION_JSON_URL =
        "https://calendar-updates.example/downloads/Calendar.json"
    const val APK_URL =
        "https://calendar-updates.example/downloads/Calendar.apk"

    private const val VERSION_JSON_FALLBACK =
        "https://www.calendar-updates.example/downloads/Calendar.json"
    private const val APK_URL_FALLBACK =
        "https://www.calendar-updates.example/downloads/Calendar.apk"

    /**
     * One thread means two downloads can never write cache/apk/update.apk at the same time.
     */
    private val worker = Executors.newSingleThreadExecutor()

    fun currentCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
    }

    fun currentName(context: Context): String {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // When versionName is null, the version code as text is used instead.
        return info.versionName ?: currentCode(context).toString()
    }

    fun canInstall(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /**
     * Yields the manifest only when its versionCode is strictly greater than the installed code;
     * an equal or lower code, or a failed fetch, gives null.
     */
    fun peek(context: Context, onResult: (RemoteApk?) -> Unit) {
        worker.execute {
            val remote = fetchRemote()
            onResult(if (remote != null && remote.versionCode > currentCode(context)) remote else null)
        }
    }

    /**
     * onFailed receives only "network" (no manifest could be read) or "download" (anything thrown
     * later).
     */
    fun download(
        context: Context,
        onProgress: (Int) -> Unit,
        onReady: (RemoteApk, File) -> Unit,
        onUpToDate: (currentName: String) -> Unit,
        onFailed: (String) -> Unit
    ) {
        worker.execute {
            try {
                val remote = fetchRemote()
                if (remote == null) {
                    onFailed("network")
                    return@execute
                }
                if (remote.versionCode <= currentCode(context)) {
                    onUpToDate(currentName(context))
                    return@execute
                }
                // Reports 0 before the connection opens, so the caller can show progress before
                // any bytes arrive.
                onProgress(0)
                val file = downloadApk(remote.apkUrl, context, onProgress)
                onReady(remote, file)
            } catch (e: Exception) {
                onFailed("download")
            }
        }
    }

    fun install(context: Context, apkFile: File) {
        // getUriForFile throws if no provider with the authority packageName.fileprovider covers
        // the cache apk directory.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile
        )
        val install = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The ClipData carries the URI so the read grant applies to it; NEW_TASK lets a
            // non-Activity context start the installer.
            clipData = ClipData.newRawUri("update", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(install)
    }

    /**
     * Both an exception and a null result move on to the fallback; null is returned only when both
     * URLs fail.
     */
    private fun fetchRemote(): RemoteApk? {
        for (u in listOf(VERSION_JSON_URL, VERSION_JSON_FALLBACK)) {
            val r = runCatching { readVersion(u) }.getOrNull()
            if (r != null) return r
        }
        return null
    }

    private fun readVersion(url: String): RemoteApk? {
        val conn = open(url)
        return try {
            if (conn.responseCode !in 200..299) return null
            val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            // A missing versionCode throws here; runCatching in fetchRemote turns that into trying
            // the next URL.
            val code = json.getLong("versionCode")
            val name = json.optString("versionName").ifBlank { code.toString() }
            val apk = json.optString("apkUrl").ifBlank { APK_URL }
            // An apkUrl that fails allowed is replaced with APK_URL rather than rejected.
            RemoteApk(code, name, if (allowed(apk)) apk else APK_URL)
        } finally {
            conn.disconnect()
        }
    }

    private fun downloadApk(apkUrl: String, context: Context, onProgress: (Int) -> Unit): File {
        val dir = File(context.cacheDir, "apk").apply { mkdirs() }
        val out = File(dir, "update.apk")
        // distinct drops repeats, so a manifest apkUrl equal to APK_URL leaves two candidates.
        val candidates = listOf(apkUrl, APK_URL, APK_URL_FALLBACK).distinct()
        var fail: Exception? = null
        for (u in candidates) {
            if (!allowed(u)) continue
            try {
                // Removes a file left by an earlier candidate so a failed attempt can't leave
                // stale bytes behind.
                if (out.exists()) out.delete()
                downloadFrom(u, out, onProgress)
                // Anything this small cannot be a complete APK.
                if (out.length() < 10_000L) {
                    fail = IllegalStateException("incomplete")
                    continue
                }
                // Only a verified file is returned; a mismatch deletes it and moves on to the next
                // candidate.
                if (matchesInstalled(context, out)) return out
                out.delete()
                fail = IllegalStateException("signature")
            } catch (e: Exception) {
                fail = e
            }
        }
        // The last recorded error is thrown; the generic exception is thrown only when no
        // candidate passed allowed.
        throw fail ?: IllegalStateException("download")
    }

    // The archive must be this app, signed by a certificate the installed app carries.
    private fun matchesInstalled(context: Context, apk: File): Boolean {
        val pm = context.packageManager
        val pkg = context.packageName
        // This branch always returns, so the code after it runs only below API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)
                ?: return false
            if (archive.packageName != pkg) return false
            val info = archive.signingInfo ?: return false
            // With several signers, every one must be held by the installed app; with a single
            // signer, any certificate in its rotation history that the installed app holds is
            // enough.
            return if (info.hasMultipleSigners()) {
                val signers = info.apkContentsSigners ?: return false
                signers.isNotEmpty() && signers.all {
                    pm.hasSigningCertificate(pkg, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                }
            } else {
                val history = info.signingCertificateHistory ?: return false
                history.any {
                    pm.hasSigningCertificate(pkg, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                }
            }
        }
        @Suppress("DEPRECATION")
        val archive = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != pkg) return false
        @Suppress("DEPRECATION")
        val installed = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
        @Suppress("DEPRECATION")
        val archiveSigs = archive.signatures?.map { it.toCharsString() }?.toSet() ?: return false
        @Suppress("DEPRECATION")
        val installedSigs = installed.signatures?.map { it.toCharsString() }?.toSet() ?: return false
        // Below API 28, the sets of signatures must be exactly equal and non-empty.
        return archiveSigs.isNotEmpty() && archiveSigs == installedSigs
    }

    private fun downloadFrom(url: String, out: File, onProgress: (Int) -> Unit) {
        val conn = open(url, readTimeoutMs = 180_000)
        try {
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("http ${conn.responseCode}")
            }
            // This is -1 when the server sends no length; progress is then reported once as -1.
            val total = conn.contentLengthLong
            var got = 0L
            var lastPct = -1
            conn.inputStream.use { input ->
                FileOutputStream(out).use { output ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        output.write(buf, 0, n)
                        got += n
                        // For example, 65536 of 200000 bytes gives 6553600 / 200000 = 32.
                        val pct = if (total > 0) {
                            (got * 100 / total).toInt().coerceIn(0, 100)
                        } else {
                            -1
                        }
                        // Fires only when the whole percentage changes, so a known length gives at
                        // most 101 calls.
                        if (pct != lastPct) {
                            lastPct = pct
                            onProgress(pct)
                        }
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Manifest reads use the 20-second read timeout; APK downloads pass 180 seconds.
     */
    private fun open(url: String, readTimeoutMs: Int = 20_000): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = readTimeoutMs
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("Cache-Control", "no-cache")
        return conn
    }

    // Only HTTPS URLs on the update hosts are accepted.
    private fun allowed(url: String): Boolean {
        val uri = Uri.parse(url)
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        val host = uri.host?.lowercase() ?: return false
        return host == "calendar-updates.example" || host == "www.calendar-updates.example"
    }
}
