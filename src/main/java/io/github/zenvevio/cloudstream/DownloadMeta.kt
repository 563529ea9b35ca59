/*
 * Keeps metadata for each download in an in-memory map backed by one JSON file per key under the
 * app's files directory, with artwork files saved beside it. get checks memory first, then reads
 * the JSON file from disk. fetch calls get first and claims the key in the running set, so only
 * one load per key runs at a time. It then loads the provider's details, saves the artwork, writes
 * the JSON, fills the cache and calls Downloads.refresh. forget drops the cached entry and every
 * file whose name starts with the key.
 */
package io.github.zenvevio.cloudstream

import android.net.Uri
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.getApp
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Cached details (plot, year, genres, runtime, art) for each downloaded title/episode.
 * Fetched from the provider's load(), then read from disk. Best-effort: any failure
 * just leaves the metadata missing. */
object DownloadMeta {
    /**
     * A null field means the value is absent; on disk that absence is stored as an empty string or
     * 0.
     */
    data class Info(
        val plot: String?,
        val year: Int?,
        val tags: List<String>,
        val minutes: Int?,
        val poster: String?,
        val backdrop: String?,
    )

    private val cache = ConcurrentHashMap<String, Info>()
    /**
     * Keys with a fetch in progress; add returns false when the key is already present, which
     * stops a second concurrent fetch.
     */
    private val running = ConcurrentHashMap.newKeySet<String>()

    private fun dir(): File = File(App.context.filesDir, "download_meta").apply { mkdirs() }
    private fun key(apiName: String, url: String) = Downloads.id(apiName, url)

    operator fun get(apiName: String, url: String): Info? {
        val k = key(apiName, url)
        cache[k]?.let { return it }
        val f = File(dir(), "$k.json")
        if (!f.isFile) return null
        // Malformed JSON gives null and caches nothing, so a later call reads the file again.
        return runCatching {
            val o = JSONObject(f.readText())
            Info(
                plot = o.optString("plot").ifBlank { null },
                year = o.optInt("year").takeIf { it > 0 },
                tags = o.optJSONArray("tags")?.let { a -> (0 until a.length()).map { a.getString(it) } }
                    ?: emptyList(),
                minutes = o.optInt("minutes").takeIf { it > 0 },
                poster = o.optString("poster").ifBlank { null },
                backdrop = o.optString("backdrop").ifBlank { null },
            )
        }.getOrNull()?.also { cache[k] = it }
    }

    suspend fun fetch(item: Downloads.Item) = withContext(Dispatchers.IO) {
        // Already cached or stored means there is nothing to fetch.
        if (get(item.apiName, item.url) != null) return@withContext
        val k = key(item.apiName, item.url)
        if (!running.add(k)) return@withContext
        try {
            val api: MainAPI = Engine.allProviders().firstOrNull { it.name == item.apiName }
                ?: return@withContext
            // A failed or null load writes nothing, so a later fetch tries again.
            val full = runCatching { Engine.load(api, item.url) }.getOrNull() ?: return@withContext
            val headers = full.posterHeaders ?: emptyMap()
            fun save(url: String?, ext: String): String? {
                // Null or non-http values, such as a file URI, are returned unchanged.
                if (url == null || !url.startsWith("http", ignoreCase = true)) return url
                // Cache the artwork locally; fall back to the remote URL on failure.
                return runCatching {
                    val f = File(dir(), k + ext)
                    val req = okhttp3.Request.Builder().url(url).apply {
                        headers.forEach { (n, v) -> header(n, v) }
                    }.build()
                    getApp().baseClient.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) return@runCatching url
                        f.writeBytes(resp.body.bytes())
                    }
                    Uri.fromFile(f).toString()
                }.getOrElse { url }
            }
            val info = Info(
                plot = full.plot,
                year = full.year,
                tags = full.tags ?: emptyList(),
                minutes = full.duration,
                poster = save(full.posterUrl ?: item.poster, ".poster.jpg"),
                backdrop = save(full.backgroundPosterUrl, ".backdrop.jpg"),
            )
            // Nulls become "" or 0 here, which get turns back into null.
            File(dir(), "$k.json").writeText(
                JSONObject()
                    .put("plot", info.plot ?: "")
                    .put("year", info.year ?: 0)
                    .put("tags", JSONArray(info.tags))
                    .put("minutes", info.minutes ?: 0)
                    .put("poster", info.poster ?: "")
                    .put("backdrop", info.backdrop ?: "").toString()
            )
            cache[k] = info
            // Runs after the cache is filled, so anything reading metadata on refresh sees the new
            // Info.
            Downloads.refresh()
        } finally {
            // In finally so the key is released on early returns and exceptions too.
            running.remove(k)
        }
    }

    fun forget(apiName: String, url: String) {
        val k = key(apiName, url)
        cache.remove(k)
        // Matching on the key prefix removes the JSON file together with its .poster.jpg and
        // .backdrop.jpg files.
        dir().listFiles()?.filter { it.name.startsWith(k) }?.forEach { it.delete() }
    }
}
