/*
 * Turns a queued item into a concrete download plan. It finds the installed provider whose name
 * matches the item, collects its links and subtitles, and keeps only direct video or HLS links. It
 * then picks one link and records the URL, output path, headers, subtitle paths and first audio
 * track through update. baseName picks a file name that no saved video in folder() uses yet.
 * saveSubtitles fetches subtitle files through get, which runs a blocking request with an optional
 * Range header.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.Request
import okhttp3.Response

object Downloads {
    // Picks the link to download and records it on the item, with output path, headers and subtitles
    private suspend fun resolve(item: Item): Item {
        val provider = Engine.allProviders().firstOrNull { it.name == item.apiName }
        if (provider == null) throw IOException("The extension ${item.apiName} isn't installed or turned on")
        val links = mutableListOf<ExtractorLink>()
        val subs = mutableListOf<SubtitleFile>()
        Engine.links(provider, item.data).collect(ResolveCollector(links, subs))
        // Duplicate URLs are dropped before ranking. Only VIDEO and M3U8 links survive, which is
        // why the error below tells "no links at all" apart from "nothing downloadable".
        val ordered = Engine.rank(links.distinctBy { it.url })
            .filter { it.type == ExtractorLinkType.VIDEO || it.type == ExtractorLinkType.M3U8 }
        // The order of choice is preferred name plus source, then name alone, then the first
        // ranked link within the height cap, then the first ranked link. Example: with maxHeight
        // 720 and qualities [1080, 720, 480], the 720 link wins. A quality of 0 never fits the
        // cap.
        val chosen = item.prefName?.let { want ->
            ordered.firstOrNull { it.name == want && it.source == item.prefSource }
                ?: ordered.firstOrNull { it.name == want }
        } ?: item.maxHeight.takeIf { it > 0 }?.let { cap ->
            ordered.filter { it.quality in 1..cap }.ifEmpty { null }?.firstOrNull()
        } ?: ordered.firstOrNull()
        if (chosen == null) {
            throw IOException(
                if (links.isEmpty()) "No sources found"
                else "No source can be downloaded (only streams like DASH or torrents)",
            )
        }
        // A data: URL or a path ending in .m3u8 counts as HLS even when its type says VIDEO.
        val isM3u8 = chosen.type == ExtractorLinkType.M3U8 ||
            chosen.url.substringBefore('?').endsWith(".m3u8") ||
            chosen.url.startsWith("data:", ignoreCase = true)
        val base = baseName(item)
        // HLS output is always saved as mp4. Otherwise "v.MKV?t=1" gives "mkv", while "x.com/play"
        // gives "com/play", which is not in the set, so it falls back to mp4.
        val ext = if (isM3u8) "mp4" else
            chosen.url.substringBefore('?')
                .substringAfterLast('.', "mp4").lowercase()
                .takeIf { it in setOf("mp4", "mkv", "webm", "avi", "mov", "m4v", "ts") } ?: "mp4"
        // A browser User-Agent is added only when the link brings none of its own
        val headers = chosen.getAllHeaders().toMutableMap()
        if (headers.keys.none { it.equals("user-agent", ignoreCase = true) }) {
            headers["User-Agent"] =
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Safari/537.36"
        }
        val subtitles = saveSubtitles(subs, base, headers)
        // If update returns null, the method throws CancellationException rather than an
        // IOException.
        return update(item.id) {
            it.copy(
                streamUrl = chosen.url,
                outputPath = File(folder(), "$base.$ext").path,
                isHls = isM3u8,
                headers = headers,
                subtitlePaths = subtitles,
                audioUrl = chosen.audioTracks.firstOrNull()?.url,
            )
        } ?: throw CancellationException()
    }

    // Builds a file name from the title and season/episode or label that no saved video uses yet
    private fun baseName(item: Item): String {
        // Characters that file systems reject, and control characters, become spaces. Runs of
        // whitespace then collapse to one space.
        fun String.clean() = replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ")
            .replace(Regex("\\s+"), " ").trim()
        // Season 1 and episode 5 give "S01E05".
        val season = item.season?.let { "S%02d".format(it) }
        val episode = item.episode?.let { "E%02d".format(it) }
        val se = listOfNotNull(season, episode).joinToString("")
        val title = item.title.clean().take(80)
        // Without season/episode numbers, the cleaned label takes their place
        val year = item.label?.clean()?.takeIf { se.isBlank() }
        // The suffix is kept only for episodes, so "Show" plus S01E05 gives "Show S01E05". A movie
        // keeps only its title.
        val joined = listOfNotNull(title, se.ifBlank { year }.takeIf { item.isEpisode && it != null })
            .joinToString(" ")
        val name = joined.ifBlank { "video" }
        var candidate = name
        var n = 2
        // A clash with an existing .mp4, .ts or .mkv moves on to numbered names: "(2)", then
        // "(3)", and so on.
        while (true) {
            if (!File(folder(), "$candidate.mp4").exists() &&
                !File(folder(), "$candidate.ts").exists() && !File(folder(), "$candidate.mkv").exists()
            ) {
                return candidate
            }
            candidate = "$joined ($n)"
            n++
        }
    }

    // Downloads up to three subtitles, preferred languages first, next to the video
    private fun saveSubtitles(
        subs: List<SubtitleFile>,
        base: String,
        linkHeaders: Map<String, String>,
    ): List<String> {
        val languages = Settings.subtitleLanguage.split(',').map { it.trim() }.filter { it.isNotBlank() }
        val picked = subs.distinctBy { it.url }
            .sortedWith(SubtitleOrderComparator(languages))
            .take(3)
        val paths = ArrayList<String>(picked.size)
        picked.forEachIndexed { i, subtitle ->
            val saved = runCatching {
                // The subtitle's own headers win when non-empty. Otherwise it reuses the chosen
                // link's headers.
                val client = subtitle.headers?.takeIf { it.isNotEmpty() } ?: linkHeaders
                val bytes = get(subtitle.url, client).use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    response.body.bytes()
                }
                // A known URL extension is used as is. Otherwise the first six bytes are checked
                // for "WEBVTT", and anything else is saved as srt.
                val srt = subtitle.url.substringBefore('?')
                    .substringAfterLast('.', "srt").lowercase()
                    .takeIf { it in setOf("srt", "vtt", "ass", "ssa") }
                    ?: if (bytes.take(6).toByteArray().decodeToString().startsWith("WEBVTT")
                    ) "vtt" else "srt"
                // Only letters, digits, space, dot, underscore and hyphen remain, up to 24
                // characters. A blank result becomes "sub0", "sub1" and so on, so files don't
                // collide.
                val lang = subtitle.lang.replace(Regex("[^\\p{L}\\p{N} ._-]"), "").take(24)
                    .ifBlank { "sub$i" }
                val file = File(folder(), "$base.$lang.$srt")
                file.writeBytes(bytes)
                file.path
            }.getOrNull()
            if (saved != null) paths += saved
        }
        return paths
    }

    /**
     * The call runs synchronously on app.baseClient. The caller must close the Response, as
     * saveSubtitles does with use. Range is sent exactly as given.
     */
    internal fun get(url: String, headers: Map<String, String>, range: String? = null): Response {
        val builder = Request.Builder().url(url)
        headers.forEach { (name, value) -> builder.header(name, value) }
        if (headers.keys.none { it.equals("user-agent", ignoreCase = true) }) {
            builder.header(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/149.0.0.0 Safari/537.36",
            )
        }
        if (range != null) builder.header("Range", range)
        return app.baseClient.newCall(builder.build()).execute()
    }
}
