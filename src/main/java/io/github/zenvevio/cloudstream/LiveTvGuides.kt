/*
 * Finds a guide address for each enabled source, caches the downloaded guide in a file, and merges
 * the parsed programmes into LiveTv.guide. Xtream sources fall back to xmltv.php built from the
 * user and password. A cached copy under 12 hours old is reused unless force is set. Each address
 * that loads is added to LiveTv.guideLoaded, so later unforced calls skip it, and one source
 * failing is only logged.
 */
package io.github.zenvevio.cloudstream

import android.util.Log
import com.elvarex.cloudstream3.app
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Loads EPG guides in the background (cached to files ~12h, parsed on load).
 */
internal object LiveTvGuides {
    /** Download/cache/parse the XMLTV guide for every enabled source (~12h cache). */
    suspend fun loadGuides(force: Boolean) =
        withContext(Dispatchers.IO) {
            // sources() also includes Stremio entries, and the null branch below skips them.
            LiveTv.sources().filter { it.enabled }.forEach { src ->
                val url =
                    when (src.kind) {
                        LiveTv.Kind.XTREAM ->
                            src.epgUrl
                                ?: "${src.url}/xmltv.php?username=${LiveTv.enc(src.user ?: "")}&password=${LiveTv.enc(src.pass ?: "")}"
                        LiveTv.Kind.M3U -> src.epgUrl
                        LiveTv.Kind.STREMIO -> null // no EPG in Stremio
                    } ?: return@forEach
                if (!force && url in LiveTv.guideLoaded) return@forEach
                // Cache file named after the first 6 bytes of the URL's SHA-1, in hex.
                val hash =
                    MessageDigest.getInstance("SHA-1").digest(url.toByteArray(Charsets.UTF_8))
                        .take(6).joinToString("") { "%02x".format(it) }
                val f = File(LiveTv.cacheDir(), "guide-$hash.xml")
                runCatching {
                    // 12 h is 43,200,000 ms, measured from the file's last write.
                    val fresh = f.isFile && (System.currentTimeMillis() - f.lastModified()) <= 12 * 3600_000L
                    if (force || !fresh) {
                        app.baseClient.newCall(
                            Request.Builder().url(url).header(
                                "User-Agent",
                                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Safari/537.36",
                            ).build(),
                        ).execute().use { resp ->
                            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                            // The download goes to a .part file first, so f is only replaced by a
                            // complete download.
                            val tmp = File(f.path + ".part")
                            FileOutputStream(tmp).use { out -> resp.body.byteStream().copyTo(out) }
                            if (!tmp.renameTo(f)) throw IOException("rename failed")
                        }
                    }
                    // parseXmltv handles gzip itself and keeps only programmes from 3 h ago to 48
                    // h ahead.
                    val progs = LiveTv.parseXmltv(FileInputStream(f))
                    // putAll replaces a guide id's whole list, so when two sources name the same
                    // id the later one wins.
                    synchronized(LiveTv.guide) { LiveTv.guide.putAll(progs) }
                    // The address is marked only after parsing succeeds, so a failed source is
                    // tried again on the next call.
                    LiveTv.guideLoaded += url
                }.onFailure { Log.w("livetv", "guide ${url.substringBefore('?')}: $it") }
            }
            // Listeners are told once at the end, even when nothing loaded.
            LiveTv.changed()
        }
}
