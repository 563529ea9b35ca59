// Stand-in for the provider API's playable links (com.elvarex.cloudstream3.utils): ExtractorLink, qualities, extractors, written from the app's callers.
package com.elvarex.cloudstream3.utils

import com.elvarex.cloudstream3.AudioFile
import com.elvarex.cloudstream3.LockedList
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

enum class ExtractorLinkType { VIDEO, M3U8, DASH, MAGNET, TORRENT }

/** Qualities by vertical resolution; [Unknown] when none is known. */
enum class Qualities(val value: Int) {
    Unknown(0), P360(360), P480(480), P720(720), P1080(1080), P1440(1440), P2160(2160);

    companion object {
        /** "1080p" for 1080, "" when unknown. */
        fun getStringByInt(quality: Int): String = if (quality > 0) "${quality}p" else ""
    }
}

/** The resolution that [name] mentions ("720p", "1080P", "4K"), or [Qualities.Unknown]. */
fun getQualityFromName(name: String?): Int {
    if (name == null) return Qualities.Unknown.value
    if (Regex("""\b4k\b""", RegexOption.IGNORE_CASE).containsMatchIn(name)) return Qualities.P2160.value
    val height = Regex("""(\d{3,4})p""", RegexOption.IGNORE_CASE).find(name)?.groupValues?.get(1)?.toInt()
    return Qualities.entries.firstOrNull { it != Qualities.Unknown && it.value == height }?.value ?: Qualities.Unknown.value
}

open class ExtractorLink(
    val source: String,
    val name: String,
    val url: String,
    val type: ExtractorLinkType,
) {
    var quality: Int = Qualities.Unknown.value
    var headers: Map<String, String> = emptyMap()
    var referer: String = ""
    var audioTracks: List<AudioFile> = emptyList()

    val isM3u8: Boolean get() = type == ExtractorLinkType.M3U8

    /** [headers] plus the Referer, when one is set and the headers don't hold their own. */
    val allHeaders: Map<String, String> get() = getAllHeaders()

    @JvmName("allHeadersMap")
    fun getAllHeaders(): Map<String, String> =
        if (referer.isBlank() || headers.keys.any { it.equals("Referer", true) }) headers
        else headers + ("Referer" to referer)
}

/** A link whose stream is encrypted; the keys or the licence server to ask for them. */
@OptIn(ExperimentalUuidApi::class)
class DrmExtractorLink(
    source: String,
    name: String,
    url: String,
    type: ExtractorLinkType,
    val uuid: Uuid,
    val kid: String? = null,
    val key: String? = null,
    val kty: String? = null,
    val licenseUrl: String? = null,
    val keyRequestParameters: Map<String, String> = emptyMap(),
) : ExtractorLink(source, name, url, type)

/** Without [type], it is told by the URL: .m3u8, .mpd, magnet:, .torrent, else a plain video. */
fun newExtractorLink(
    source: String,
    name: String,
    url: String,
    type: ExtractorLinkType? = null,
    initializer: ExtractorLink.() -> Unit = {},
): ExtractorLink {
    val path = url.substringBefore('?').lowercase()
    val kind = type ?: when {
        url.startsWith("magnet:", true) -> ExtractorLinkType.MAGNET
        path.endsWith(".m3u8") -> ExtractorLinkType.M3U8
        path.endsWith(".mpd") -> ExtractorLinkType.DASH
        path.endsWith(".torrent") -> ExtractorLinkType.TORRENT
        else -> ExtractorLinkType.VIDEO
    }
    return ExtractorLink(source, name, url, kind).apply(initializer)
}

/** A link extractor for a video host; plug-ins register them. */
open class ExtractorApi {
    /** The plug-in file that registered it. */
    var sourcePlugin: String? = null
}

val extractorApis = LockedList<ExtractorApi>()
