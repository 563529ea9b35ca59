package io.github.zenvevio.cloudstream

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import com.elvarex.cloudstream3.app
import java.io.File
import java.io.StringReader
import java.security.MessageDigest
import java.text.DateFormat
import java.time.Instant
import java.util.Date
import java.util.Properties
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Checks GitHub for new releases and installs them, rebuilding the APK from a bsdiff
 * patch when one matches the installed version.
 */
object Updates {
    data class Release(
        val version: String,
        val url: String,
        /** Direct download URL of the APK asset built for this device, if there is one. */
        val apk: String? = null,
        val size: Long = 0,
        val test: Boolean = false,
        /** A bsdiff patch rebuilding [apk] from the user's installed version —
         *  null when there's no patch asset for them yet. */
        val patch: String? = null,
        val patchSize: Long = 0,
        /** SHA-256 of [apk]'s file bytes, so a patch-rebuilt APK can be verified byte-for-byte
         *  before being installed — null when the release has no per-asset digest at all. */
        val sha256: String? = null,
    )

    /** What actually gets downloaded — the patch when there is one, otherwise the APK. */
    val Release.downloadSize: Long get() = if (patch != null) patchSize else size

    const val REPO = "example-dev/stream-goat"
    const val RELEASES = "https://github.com/$REPO/releases/latest"
    /** The releases API; the setting `cs.github.api` points it elsewhere. */
    private val api get() = System.getProperty("cs.github.api") ?: "https://api.github.com"

    // `release` follows tagged releases; `test` follows the rolling "test-build" release.
    val channel get() = App.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        .getString("update_channel", null) ?: "release"
    fun setChannel(v: String) = App.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        .edit().putString("update_channel", v).apply()

    /** Pick this build's APK out of a release's assets — named `streamgoat-android-<abi>.apk`
     *  per ABI, with a universal one as the last choice — returned as `downloadUrl to sizeInBytes`. */
    private fun JSONArray.pickApk(): Pair<String, Long>? {
        val apks = (0 until length()).map { getJSONObject(it) }
            .filter { val n = it.optString("name"); n.endsWith(".apk") && n.contains("android") }
        for (abi in Build.SUPPORTED_ABIS.toList() + "universal") {
            apks.firstOrNull { it.optString("name") == "streamgoat-android-$abi.apk" }
                ?.let { return it.optString("browser_download_url") to it.optLong("size") }
        }
        return null
    }

    /** First 16 hex digits of the digest of the INSTALLED apk's own bytes — cached per
     *  installed version (keyed off its lastUpdateTime) rather than rehashed on every launch. */
    private fun installedSha(): String? = runCatching {
        val context = App.context
        val apk = File(context.applicationInfo.sourceDir)
        val installedAt = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        prefs.getString("apk_sha_$installedAt", null)?.let { return@runCatching it }
        val digest = MessageDigest.getInstance("SHA-256").run {
            apk.inputStream().use { s -> val buf = ByteArray(1 shl 16); while (true) { val n = s.read(buf); if (n <= 0) break; update(buf, 0, n) } }
            digest()
        }.joinToString("") { "%02x".format(it) }.take(16)
        prefs.edit().putString("apk_sha_$installedAt", digest).apply()
        digest
    }.getOrNull()

    /** Enriches an APK-only result with a matching bsdiff patch when the release provides
     *  one and the user's installed version is something we can match it against. */
    private fun Release.withPatch(assets: JSONArray?): Release {
        if (assets == null) return this
        val items = (0 until assets.length()).map { assets.getJSONObject(it) }
        val fullApk = items.firstOrNull { it.optString("browser_download_url") == apk } ?: return this
        // The asset's sha256 digest, used below to verify a patch-rebuilt APK
        // byte-for-byte before it's ever installed.
        val sha = fullApk.optString("digest").removePrefix("sha256:").takeIf { it.length == 64 }
        val installed = installedSha() ?: return copy(sha256 = sha)
        val expectedName = "${fullApk.optString("name")}.from-$installed.patch"
        val patchAsset = items.firstOrNull { it.optString("name") == expectedName }
        return copy(
            patch = patchAsset?.optString("browser_download_url"),
            patchSize = patchAsset?.optLong("size") ?: 0,
            sha256 = sha,
        )
    }

    /** Asks GitHub for the newest release on the selected channel; returns [Release] if it's
     *  newer than [current], else null. */
    suspend fun check(current: String): Release? = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        checkRelease(current)
    }

    internal suspend fun checkRelease(current: String): Release? {
        if (channel == "test") {
            // The test-build release keeps its tag, so compare the APK's upload time
            // (+10 min buffer) against when the installed build was installed.
            val rel = JSONObject(app.get("$api/repos/$REPO/releases/tags/test-build",
                timeout = 15).text)
            val (apkUrl, apkSize) = rel.optJSONArray("assets")?.pickApk() ?: return null
            val arr = rel.getJSONArray("assets")
            val mine = (0 until arr.length()).map { arr.getJSONObject(it) }
                .firstOrNull { it.optString("browser_download_url") == apkUrl } ?: return null
            val publishedMs = runCatching {
                Instant.parse(mine.optString("updated_at")).toEpochMilli()
            }.getOrNull() ?: return null
            val info = App.context.packageManager.getPackageInfo(App.context.packageName, 0)
            val installedMs = info.lastUpdateTime
            val installedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
                else @Suppress("DEPRECATION") info.versionCode.toLong()
            // Prefer the build id and versionCode from the release's properties file;
            // the timestamp comparison covers releases without them.
            val propsAsset = (0 until arr.length()).map { arr.getJSONObject(it) }
                .firstOrNull { it.optString("name") == "streamgoat-android.properties" }
            val meta = propsAsset?.let { pa ->
                runCatching {
                    val p = Properties()
                    val url = pa.optString("browser_download_url")
                    p.load(StringReader(app.get(url, timeout = 15).text))
                    p
                }.getOrNull()
            }
            val metaCode = meta?.getProperty("versionCode")?.toLongOrNull()
            val metaBuild = meta?.getProperty("build")?.takeIf { it.isNotBlank() }
            val localBuild = BuildConfig.BUILD_ID.takeIf { it.isNotBlank() }
            val newer = if (metaBuild != null && localBuild != null) {
                metaBuild != localBuild
                    && (metaCode == null || metaCode >= installedCode)
            } else (metaCode != null && metaCode > installedCode)
                || publishedMs > installedMs + 10 * 60 * 1000L
            if (!newer) return null
            val label = meta?.getProperty("versionName")?.let { "$it " } ?: ""
            return Release(
                version = "test build $label" + DateFormat
                    .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(Date(publishedMs)),
                url = rel.optString("html_url"), apk = apkUrl, size = apkSize, test = true,
            ).withPatch(arr)
        } else {
            val rel = JSONObject(app.get("$api/repos/$REPO/releases/latest",
                timeout = 15).text)
            val tag = rel.optString("tag_name").ifBlank { return null }
            val (apkUrl, apkSize) = rel.optJSONArray("assets")?.pickApk() ?: null to 0L
            if (!newer(tag, current)) return null
            return Release(tag.trimStart('v'), rel.optString("html_url", RELEASES), apkUrl, apkSize)
                .withPatch(rel.optJSONArray("assets"))
        }
    }

    /** True when [candidate] (a version tag like "v1.9.0") is newer than [current]. */
    fun newer(candidate: String, current: String): Boolean {
        fun parts(s: String) =
            s.trimStart('v').split('.', '-').map { it.toIntOrNull() ?: 0 }
        val a = parts(candidate); val b = parts(current)
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }; val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    /** Epoch ms of the last update check; 0 = never. */
    fun getLastCheck(): Long =
        App.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString("update_last_check", null)?.toLongOrNull() ?: 0L

    fun setLastCheck(v: Long) {
        App.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit().putString("update_last_check", v.toString()).apply()
    }

    /** Download percent while the APK streams in (null = idle). */
    var progress: Int? by mutableStateOf(null)
        internal set

    /** Whether installs are allowed (Android 8+ needs a per-app grant). */
    fun canInstall(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
        || App.context.packageManager.canRequestPackageInstalls()

    fun askInstallPermission(context: Context) {
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /** Progress reported by a bsdiff patch download is relative to the patch's own
     *  size, not the final APK's. When the patch can't be used, the full APK is
     *  downloaded instead. */
    suspend fun downloadAndInstall(r: Release) {
        val apk = r.apk ?: error("No download for this device")
        progress = 0
        try {
            if (r.patch != null && r.sha256 != null) {
                val patchedApk = runCatching {
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { patched(r) }
                }.onFailure { e ->
                    Log.w("update", "patch not used: $e")
                }.getOrNull()

                if (patchedApk != null) {
                    install(patchedApk)
                    return
                }
                // Restart the bar for the full download below.
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) { progress = 0 }
            }

            val file = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                val dir = File(App.context.cacheDir, "updates").apply { mkdirs() }
                val out = File(dir, "streamgoat-update.apk")
                app.baseClient.newCall(
                    Request.Builder().url(apk).header("User-Agent", "StreamGoat").build()
                ).execute().use { resp ->
                    if (!resp.isSuccessful) error("download failed (HTTP ${resp.code})")
                    val total = resp.body.contentLength().takeIf { it > 0 } ?: r.size
                    out.outputStream().use { o ->
                        resp.body.byteStream().use { inp ->
                            val buf = ByteArray(1 shl 18); var done = 0L
                            while (true) {
                                val n = inp.read(buf); if (n <= 0) break
                                o.write(buf, 0, n); done += n
                                if (total > 0) kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                                    progress = (done * 100 / total).toInt()
                                }
                            }
                        }
                    }
                }
                out
            }
            install(file)
        } finally {
            progress = null
        }
    }

    /** Downloads [Release.patch], applies it against the currently installed APK, verifies
     *  the rebuilt APK against [Release.sha256], and returns the resulting file ready to
     *  install — or throws on any failure (the caller falls back to a full download). */
    private suspend fun patched(r: Release): File {
        val dir = File(App.context.cacheDir, "updates").apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() } // clear leftovers from earlier downloads
        val patchFile = File(dir, "update.patch")

        app.baseClient.newCall(
            Request.Builder().url(r.patch!!).header("User-Agent", "StreamGoat").build()
        ).execute().use { resp ->
            if (!resp.isSuccessful) error("patch download failed (HTTP ${resp.code})")
            val total = resp.body.contentLength().takeIf { it > 0 } ?: r.patchSize
            patchFile.outputStream().use { out ->
                resp.body.byteStream().use { inp ->
                    val buf = ByteArray(1 shl 18); var done = 0L
                    while (true) {
                        val n = inp.read(buf); if (n <= 0) break
                        out.write(buf, 0, n); done += n
                        if (total > 0) kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                            progress = (done * 100 / total).toInt()
                        }
                    }
                }
            }
        }

        val out = File(dir, "streamgoat-update.apk")
        Bspatch.apply(File(App.context.applicationInfo.sourceDir), patchFile, out)
        patchFile.delete() // never needed again once applied

        val actualSha = MessageDigest.getInstance("SHA-256").run {
            out.inputStream().use { s -> val buf = ByteArray(1 shl 16); while (true) { val n = s.read(buf); if (n <= 0) break; update(buf, 0, n) } }
            digest()
        }.joinToString("") { "%02x".format(it) }
        if (!actualSha.equals(r.sha256, ignoreCase = true)) {
            out.delete()
            error("the rebuilt APK doesn't match")
        }
        return out
    }

    /** Hands a downloaded update APK to the system installer: a PackageInstaller session whose
     *  status goes to [UpdateReceiver], else the installer screen through FileProvider. */
    private suspend fun install(apk: File) {
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            val context = App.context
            if (runCatching { installSession(context, apk) }.isSuccess) return@withContext
            val uri = FileProvider.getUriForFile(context, "${BuildConfig.APPLICATION_ID}.provider", apk)
            context.startActivity(
                Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }
    }

    private fun installSession(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            // Mutable, so the installer can add its status extras for UpdateReceiver.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            val status = Intent(context, UpdateReceiver::class.java).setAction(UpdateReceiver.ACTION)
            session.commit(PendingIntent.getBroadcast(context, id, status, flags).intentSender)
        }
    }
}
