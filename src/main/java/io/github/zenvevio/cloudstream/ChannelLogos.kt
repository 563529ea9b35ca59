package io.github.zenvevio.cloudstream

import android.util.Log
import com.elvarex.cloudstream3.app
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fallback channel-logo lookup from the iptv-org dataset:
 *  - `tvg-id` → `channel` match via `logos.json`, keeping a best pick per
 *    channel (the widest non-SVG logo, preferring feed-less and in-use entries)
 *  - channel-name match via `channels.json` (name + alt-names)
 *
 * Tried after any logo the source itself provided, so provider-supplied logos
 * always win. Best-effort end to end: the database is cached 7 days and a failed
 * refresh falls back to the stale cache.
 */
object ChannelLogos {
    // Two interchangeable mirrors. Overridable via a system property.
    private fun getBases(): List<String> {
        // When set, the property replaces both mirrors instead of adding to them.
        System.getProperty("cs.logos.base")?.let { return listOf(it) }
        return listOf(
            "https://iptv-org.github.io/api",          // primary
            "https://raw.githubusercontent.com/iptv-org/api/gh-pages", // fallback
        )
    }

    private val lock = Mutex()

    @Volatile private var byId: Map<String, String>? = null
    @Volatile private var byName: Map<String, String>? = null // normalized name/alt-name → url

    private val file get() = File(App.context.cacheDir, "livetv/iptv-org-logos.json")

    /**
     * Ordered logo candidates for a channel: whatever the source provides first,
     * then the fallback database so source-supplied logos always win. Empty when
     * neither signal has anything.
     */
    suspend fun candidates(c: LiveTv.Channel): List<String> {
        val provided = c.logo?.takeIf { it.startsWith("http") }
        // A lookup failure still leaves the source's own logo in the list.
        val fallback = runCatching { lookup(c) }.getOrNull()
        return listOfNotNull(provided, fallback).distinct()
    }

    suspend fun lookup(c: LiveTv.Channel): String? {
        ensureLoaded()
        // A tvg-id match takes priority over a name match. The part after '@' is stripped and the
        // rest lowercased to match the lowercased channel ids.
        c.epgId?.substringBefore('@')?.lowercase()?.let { byId?.get(it)?.let { u -> return u } }
        return byName?.get(normalize(c.name))
    }

    // Normalized names are also the keys of the persisted database.
    fun normalize(name: String) = name.lowercase()
        .replace(Regex("\\[[^\\]]*]|\\([^)]*\\)"), " ")               // bracketed qualities: [720p] etc.
        .replace(Regex("\\b(hd|fhd|uhd|sd|4k|hevc|backup|tv)\\b"), " ") // quality/noise tokens
        .replace(Regex("[^\\p{L}\\p{N}+]"), "")

    private suspend fun ensureLoaded() {
        if (byId != null) return
        lock.withLock {
            // Checked again under the lock so concurrent callers download only once.
            if (byId != null) return
            withContext(Dispatchers.IO) {
                val cached = file.takeIf { it.isFile }
                val fresh = cached?.takeIf { System.currentTimeMillis() - it.lastModified() < 604_800_000L } // 7d TTL
                // A fresh cache is used first, then a download, then a stale cache as the last
                // resort.
                val json = fresh?.runCatching { JSONObject(readText()) }?.getOrNull()
                    ?: (runCatching { download() }.getOrElse { e ->
                        Log.w("logos", e.toString()); null
                    } ?: cached?.runCatching { JSONObject(readText()) }?.getOrNull())
                byId = json?.optJSONObject("ids").toStringMap()
                byName = json?.optJSONObject("names").toStringMap()
            }
        }
    }

    @Throws(IOException::class)
    private fun get(url: String) = app.baseClient
        .newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code} for $url")
            r.body.string()
        }

    /** Try each base in order; first success wins, otherwise the last failure is thrown. */
    private fun download(): JSONObject {
        var error: Throwable? = null
        for (b in getBases()) {
            try {
                return download(b)
            } catch (e: Throwable) {
                error = e
            }
        }
        throw error ?: IOException("no logo database address")
    }

    private fun download(base: String): JSONObject {
        // Pick the best logo per channel. Rank: width, plus bonuses for
        // feed-less and in-use entries.
        val best = LinkedHashMap<String, Pair<Int, String>>() // channelId to score to url
        // A failed logos.json is tolerated, but a failed channels.json below throws, so the next
        // mirror is tried.
        runCatching { JSONArray(get("$base/logos.json")) }.getOrNull()?.let { logos ->
            for (i in 0 until logos.length()) {
                val o = logos.optJSONObject(i) ?: continue
                val fmt = o.optString("format").uppercase()
                if (fmt == "SVG" || o.optString("url").endsWith(".svg")) continue
                // In-use (+20,000) outweighs feed-less (+10,000), which outweighs any width, and a
                // missing in_use counts as in use. For example, a 512-wide feed-less in-use logo
                // scores 30,512 and beats a 1,000-wide in-use logo with a feed at 21,000.
                val score = o.optInt("width") + (if (o.isNull("feed") || o.optString("feed").isBlank()) 10_000 else 0) +
                    (if (o.optBoolean("in_use", true)) 20_000 else 0)
                val ch = o.optString("channel").lowercase()
                // Strictly greater, so on equal scores the earliest entry in file order is kept.
                if ((best[ch]?.first ?: -1) < score) best[ch] = score to o.optString("url")
            }
        }
        val names = LinkedHashMap<String, String>()
        val chans = JSONArray(get("$base/channels.json"))
        for (i in 0 until chans.length()) {
            val o = chans.optJSONObject(i) ?: continue
            val ch = o.optString("id").lowercase()
            val url = best[ch]?.second
                ?: o.optString("logo").takeIf { it.startsWith("http") && !it.endsWith(".svg") }
                ?: continue
            // Channels found only in channels.json still get an id entry, so tvg-id lookup works
            // for them too.
            best.getOrPut(ch) { 0 to url } // no logos.json entry: channels.json logo as the url
            (listOf(o.optString("name")) + (o.optJSONArray("alt_names")?.let { a ->
                (0 until a.length()).map { a.optString(it) }
            } ?: emptyList()))
                .map { normalize(it) }
                .filter { it.length >= 2 }
                .forEach { names.putIfAbsent(it, url) }
        }

        val out = JSONObject().put("ids", JSONObject(best.mapValues { it.value.second } as Map<*, *>))
            .put("names", JSONObject(names as Map<*, *>))
        file.parentFile.mkdirs()
        file.writeText(out.toString())
        return out
    }
}
