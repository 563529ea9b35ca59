/*
 * Turns a live TV channel into a provider entry and later into playable links, using a JSON string
 * as the only state between steps. data() packs the channel into that string. load() reads it back
 * for the title and poster, and hands the same string on as dataUrl. loadLinks() parses it again
 * and sends links in a fixed order: the main stream, then an expired-certificate copy, then a
 * plain-http copy, then backups from other lists. The keys written by data() must match the keys
 * read in load() and loadLinks().
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.newLiveStreamLoadResponse
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType
import com.elvarex.cloudstream3.utils.newExtractorLink
import org.json.JSONArray
import org.json.JSONObject

internal object LiveApi : MainAPI() {

    override var name = "Live TV"
    override var mainUrl = "livetv://"

    override val hasMainPage = false
    override val supportedTypes = setOf(TvType.Live)

    /** Packs one channel into the JSON string handed to load() and loadLinks(). */
    fun data(c: LiveTv.Channel): String = JSONObject()
        .put("url", c.url)
        .put("headers", JSONObject(c.headers as Map<*, *>))
        .put("name", c.name)
        .put("logo", c.logo ?: "")
        .put("key", c.key)
        .apply {
            if (LiveTv.plainRetry(c)) put("plain", true) // offer a plain-http fallback link
            val alts = LiveTv.alternatives(c)
            if (alts.isNotEmpty()) put(
                "alts", JSONArray(alts.map {
                    JSONObject()
                        .put("url", it.url)
                        .put("headers", JSONObject(it.headers as Map<*, *>))
                        .put("from", LiveTv.sourceName(it.source) ?: "another list")
                }),
            ) // backup copies of the channel from other lists
        }
        .toString()

    override suspend fun load(url: String): LoadResponse {
        // The url here is the JSON string from data(), not a web address, so malformed input makes
        // the JSONObject constructor throw.
        val d = JSONObject(url)
        return newLiveStreamLoadResponse(
            name = d.optString("name", "Live TV"),
            url = url,
            dataUrl = url,
        ) {
            // data() writes "" for a missing logo, so a blank value means no poster rather than an
            // empty URL.
            posterUrl = d.optString("logo").takeIf { it.isNotBlank() }
        }
    }

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ): Boolean {
        val d = JSONObject(data)
        val streamUrl = d.getString("url")
        val headers = d.optJSONObject("headers").toStringMap()
        val type = if (streamUrl.substringBefore('?').endsWith(".m3u8"))
            ExtractorLinkType.M3U8 else ExtractorLinkType.VIDEO
        val name = d.optString("name", "Live TV")

        callback(
            newExtractorLink(name, "Live", streamUrl, type) {
                this.headers = headers
                // A Referer header is also copied into the link's referer field.
                headers["Referer"]?.let { this.referer = it }
            }
        )

        // Expired-certificate fallback: when allowed, offer the https stream again with the
        // marker appended to its URL.
        if (LiveTv.allowExpired && streamUrl.startsWith("https://")) {
            callback(
                newExtractorLink(name, EXPIRED, streamUrl + EXPIRED_MARK, type) {
                    this.headers = headers
                    headers["Referer"]?.let { this.referer = it }
                }
            )
        }

        // Unencrypted-stream fallback: offer the same stream over plain http://.
        if (d.optBoolean("plain") && streamUrl.startsWith("https://")) {
            callback(
                newExtractorLink(name, PLAIN, "http://" + streamUrl.removePrefix("https://"), type) {
                    this.headers = headers
                    headers["Referer"]?.let { this.referer = it }
                }
            )
        }

        // Last-resort alternate: another copy of the same channel from a different playlist.
        d.optJSONArray("alts")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Entries that are not objects, or that have blank URLs, are skipped so one bad
                // alternate does not stop the rest.
                val a = arr.optJSONObject(i) ?: continue
                val altUrl = a.optString("url").takeIf { it.isNotBlank() } ?: continue
                // Each alternate uses only its own headers and its own stream type, not those of
                // the main stream.
                val altHeaders = a.optJSONObject("headers").toStringMap()
                val altType = if (altUrl.substringBefore('?').endsWith(".m3u8"))
                    ExtractorLinkType.M3U8 else ExtractorLinkType.VIDEO
                callback(
                    newExtractorLink(
                        name,
                        "Backup from ${a.optString("from", "another list")}",
                        altUrl,
                        altType,
                    ) {
                        this.headers = altHeaders
                        altHeaders["Referer"]?.let { this.referer = it }
                    }
                )
            }
        }
        // The result is true whenever parsing succeeds, because the main link has already been
        // sent.
        return true
    }

    /**
     * This matches hasMainPage being false, so there is no home page to build.
     */
    override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse? = null

    /** Link name for the expired-certificate fallback link. */
    const val EXPIRED = "Live (expired certificate)"

    /** Link name for the unencrypted-stream (plain http) fallback link. */
    const val PLAIN = "Live (unencrypted)"

    /** Marker appended to the URL of the expired-certificate fallback link. */
    const val EXPIRED_MARK = "#sg-expired-certificate"
}
