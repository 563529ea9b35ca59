/*
 * Fetches an addon's stream list for one item and turns each usable entry into an ExtractorLink,
 * handed to callback in array order. The caller's found flag is shared through Ref.BooleanRef: it
 * is set true for every emitted link and never reset, so the caller can tell whether any addon
 * produced something. If the request times out or the response lacks a "streams" array, the
 * function returns without calling back or touching found.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType
import com.elvarex.cloudstream3.utils.getQualityFromName
import com.elvarex.cloudstream3.utils.newExtractorLink
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Resolves one item against one Stremio addon. Torrent streams (infoHash, no url) are
 * handed on as magnet links. HTTP streams play directly. Streams with neither a valid
 * infoHash nor an http url are skipped.
 *
 * The addon call is bounded by a 30s timeout.
 */
internal suspend fun loadStremioStreams(
    a: StremioAddons.Addon,
    type: String,
    id: String,
    found: Ref.BooleanRef,
    callback: (ExtractorLink) -> Unit,
) {
    val streamsJson = withTimeoutOrNull(30_000) { StremioAddons.streams(a, type, id) } ?: return
    val list = streamsJson.optJSONArray("streams") ?: return
    for (i in 0 until list.length()) {
        val s = list.optJSONObject(i) ?: continue
        val hints = s.optJSONObject("behaviorHints")
        // Only exactly 40 hex characters count as a hash; anything else gives null, and the entry
        // then needs an http url or is skipped.
        val hash = s.optString("infoHash").takeIf { it.matches(Regex("[0-9a-fA-F]{40}")) }
        // A stream with a valid hash and a non-blank url takes the HTTP branch.
        if (hash != null && s.optString("url").isBlank()) {
            // Only sources prefixed "tracker:" are kept, with the prefix stripped, so
            // "tracker:abc" becomes "abc".
            val trackers = (s.optJSONArray("sources")?.let { arr ->
                (0 until arr.length()).map { arr.optString(it) }
            } ?: emptyList()).filter { it.startsWith("tracker:") }.map { it.removePrefix("tracker:") }
            // Name is joined with title, or description when title is blank: name "A", empty
            // title, description "1080p" gives "A · 1080p", with newlines turned to spaces.
            val label = listOf(s.optString("name"), s.optString("title").ifBlank { s.optString("description") })
                .filter { it.isNotBlank() }.joinToString(" · ").replace('\n', ' ')
            val hintFile = hints?.optString("filename")?.ifBlank { null }
            // Null when the key is absent; a present but non-integer value yields -1.
            val fileIdx = s.takeIf { it.has("fileIdx") }?.optInt("fileIdx", -1)
            val magnet = Torrents.magnet(hash, hintFile, trackers, fileIdx)
            callback.invoke(newExtractorLink(
                a.manifest.name, "\uD83E\uDDF2 ${label.ifBlank { a.manifest.name }}", magnet, ExtractorLinkType.MAGNET) {
                quality = getQualityFromName(label)
            })
            found.element = true
        } else {
            // The "http" prefix also admits https urls.
            val url = s.optString("url").takeIf { it.startsWith("http") } ?: continue
            // Headers come from behaviorHints.proxyHeaders.request, each key mapped to its string
            // value; if any level is missing, the map is empty.
            val headerMap = hints?.optJSONObject("proxyHeaders")?.optJSONObject("request")?.let { h ->
                h.keys().asSequence().toList().associateWith { h.optString(it) }
            } ?: emptyMap()
            val label = listOf(s.optString("name"), s.optString("title").ifBlank { s.optString("description") })
                .filter { it.isNotBlank() }.joinToString(" · ").replace('\n', ' ')
            // The query is stripped first, so "a.m3u8?t=1" is M3U8; other urls pass a null type.
            val type2 = if (url.substringBefore('?').endsWith(".m3u8")) ExtractorLinkType.M3U8 else null
            callback.invoke(newExtractorLink(a.manifest.name, label.ifBlank { a.manifest.name }, url, type2) {
                quality = getQualityFromName(label)
                this.headers = headerMap
            })
            found.element = true
        }
    }
}
