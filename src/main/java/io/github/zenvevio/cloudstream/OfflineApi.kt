/*
 * Serves saved media from the Downloads registry back to the player under the source provider's
 * name. The companion builds playable links: `local` for finished files, and `early` for
 * in-progress downloads routed through StreamProxy. `loadLinks` finds an entry by this API's name
 * and the data key, then reports the entry's subtitle files. `response` builds a movie or series
 * page from the entries that share the item's apiName and url, filled in with DownloadMeta details
 * when they exist.
 */
package io.github.zenvevio.cloudstream

import android.net.Uri
import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.newAudioFile
import com.elvarex.cloudstream3.newEpisode
import com.elvarex.cloudstream3.newMovieLoadResponse
import com.elvarex.cloudstream3.newSubtitleFile
import com.elvarex.cloudstream3.newTvSeriesLoadResponse
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType
import com.elvarex.cloudstream3.utils.Qualities
import com.elvarex.cloudstream3.utils.newExtractorLink
import java.io.File
import kotlin.comparisons.compareBy
import kotlin.ranges.coerceIn

class OfflineApi(original: String) : MainAPI() {
    companion object {
        const val SOURCE = "Downloaded"

        suspend fun local(file: File, audio: String? = null) =
            newExtractorLink(SOURCE, SOURCE, Uri.fromFile(file).toString(), ExtractorLinkType.VIDEO) {
                quality = Qualities.Unknown.value
                // The audio track is attached only when the path names an existing file, so a
                // missing or stale path leaves the link video-only.
                audio
                    ?.let(::File)
                    ?.takeIf(File::isFile)
                    ?.let { audioTracks = listOf(newAudioFile(Uri.fromFile(it).toString())) }
            }

        suspend fun early(item: Downloads.Item) = newExtractorLink(
            SOURCE,
            "Downloading" +
                if (item.progress >= 0) " · ${(item.progress * 100).toInt().coerceIn(0, 99)}% saved" else "",
            StreamProxy.wrapDownload(
                item.id,
                if (item.hls) "index.m3u8" else item.file!!,
            ),
            if (item.hls) ExtractorLinkType.M3U8 else ExtractorLinkType.VIDEO,
        ) { quality = Qualities.Unknown.value }
    }

    /**
     * The original provider's name becomes this API's name, and loadLinks uses it as the lookup
     * key into Downloads.
     */
    override var name = original
    override var mainUrl = "offline://"
    override val hasMainPage = false

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ): Boolean {
        val downloadItem = Downloads[name, data] ?: return false
        val video = downloadItem.file
            ?.let(::File)
            ?.takeIf { it.isFile || Downloads.canPlayEarly(downloadItem) }
            ?: return false
        downloadItem.subtitles
            .map(::File)
            .filter(File::isFile)
            .forEach { file ->
                subtitleCallback(
                    newSubtitleFile(
                        file.name
                            .removePrefix(video.nameWithoutExtension)
                            .trim('.')
                            .substringBeforeLast('.')
                            .ifBlank { "Subtitles" },
                        Uri.fromFile(file).toString(),
                    ),
                )
            }
        // A finished file plays with its audio; an unfinished one plays what is saved so far.
        callback(if (video.isFile && downloadItem.state == Downloads.State.DONE) local(video, downloadItem.audioFile) else early(downloadItem))
        return true
    }

    override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse? = null

    suspend fun response(item: Downloads.Item): LoadResponse {
        val items = Downloads.all()
            .filter {
                // The list keeps every finished entry for the same title, plus the requested item
                // even if it is unfinished.
                it.apiName == item.apiName && it.url == item.url &&
                    (it.state == Downloads.State.DONE || it.id == item.id)
            }
            .sortedWith(compareBy({ it.season ?: 0 }, { it.episode ?: 0 }, Downloads.Item::created))
        // An unrecognised type name falls back to Movie.
        val type = runCatching { TvType.valueOf(item.type) }.getOrDefault(TvType.Movie)
        val meta = DownloadMeta[item.apiName, item.url]
        val enrich: LoadResponse.() -> Unit = {
            posterUrl = meta?.poster ?: item.poster
            meta?.let {
                plot = it.plot
                year = it.year
                // An empty tag list becomes null.
                tags = it.tags.ifEmpty { null }
                duration = it.minutes
                backgroundPosterUrl = it.backdrop
            }
        }

        // The movie branch ignores the sibling list.
        return if (!item.isEpisode) {
            newMovieLoadResponse(this@OfflineApi, item.title, item.url, type, item.data) { enrich() }
        } else {
            val episodes = items.map {
                newEpisode(this@OfflineApi, it.data) {
                    name = it.episodeName
                    season = it.season
                    episode = it.episode
                }
            }
            newTvSeriesLoadResponse(this@OfflineApi, item.title, item.url, type, episodes) { enrich() }
        }
    }
}
