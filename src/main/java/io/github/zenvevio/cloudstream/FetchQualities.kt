package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType

/**
 * Fetches the `.m3u8` playlist behind a link and returns the deduped, descending list
 * of vertical resolutions read from its `RESOLUTION=WxH` attributes. A playlist without
 * such attributes, a failed fetch or a non-HLS link yields an empty list.
 *
 * @param link the parsed stream link to probe.
 * @return vertical resolutions (e.g. `[1080, 720, 480]`), or empty if none could be discovered.
 */
private suspend fun fetchQualities(link: ExtractorLink): List<Int> {
    // The query is stripped, so "a.m3u8?t=1" still counts; data: URIs always count as HLS.
    val isHls = link.type == ExtractorLinkType.M3U8 ||
        link.url.substringBefore('?').endsWith(".m3u8") ||
        link.url.startsWith("data:", ignoreCase = true)
    if (!isHls) return emptyList()
    val headers = link.allHeaders.toMutableMap()
    // Checks keys case-insensitively, so an existing "user-agent" is neither duplicated nor
    // replaced.
    if (headers.keys.none { it.equals("user-agent", true) }) {
        headers["User-Agent"] =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Safari/537.36"
    }
    // A fetch that throws or returns null yields an empty list.
    val text = runCatching { Downloads.text(link.url, headers) }.getOrNull() ?: return emptyList()
    // Only the height is captured: 1920x1080, 1280x720 and 1920x1080 give [1080, 720].
    return Regex("""RESOLUTION=\d+x(\d+)""").findAll(text)
        .mapNotNull { it.groupValues[1].toIntOrNull() }
        .filter { it > 0 }
        .distinct()
        .sortedDescending()
        .toList()
}
