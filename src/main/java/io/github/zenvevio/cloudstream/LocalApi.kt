/*
 * Presents videos from the on-device library as a source. load turns a title id into a movie or
 * series response, and loadLinks turns a packed play target back into one playable link. The
 * library must be scanned before lookups can succeed, so load runs the scan on first use.
 * Looked-up metadata is optional: when it is missing or fails, names fall back to the file-derived
 * title and cleaned file names. data and loadLinks share one JSON shape, with "uri" and "name"
 * keys.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.Score
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.newEpisode
import com.elvarex.cloudstream3.newMovieLoadResponse
import com.elvarex.cloudstream3.newTvSeriesLoadResponse
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.ExtractorLinkType
import com.elvarex.cloudstream3.utils.Qualities
import com.elvarex.cloudstream3.utils.newExtractorLink
import org.json.JSONObject

/**
 * The "Local files" source: how videos found by the library scan show up in the app
 * like any other source — as movies, and as series with their episodes.
 *
 * It never searches (the device isn't a catalogue) and plays videos from their
 * address on this device.
 */
class LocalApi : MainAPI() {
    override var name = NAME
    override var mainUrl = "local://"
    override var lang = "en"
    /**
     * Kept false to match getMainPage, which always returns null.
     */
    override val hasMainPage = false
    override val supportedTypes = setOf(TvType.Movie, TvType.TvSeries)

    companion object {
        const val NAME = "Local files"
        // SOURCE labels each link built in loadLinks, while NAME names the provider itself.
        const val SOURCE = "Local file"
    }

    // Local files have no remote listing of titles, so there's nothing to search.
    override suspend fun search(query: String): List<SearchResponse> = emptyList()

    // The catalogue comes from the library, so there's no home page.
    override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse? = null

    // The URL carries the title's id, so we look it up in the library — scanning
    // first if nothing has been scanned yet.
    override suspend fun load(url: String): LoadResponse? {
        if (!LocalLibrary.scanned) LocalLibrary.scan()
        // removePrefix leaves the string unchanged when the prefix is absent; an unknown id yields
        // null and no page.
        val title = LocalLibrary.find(url.removePrefix("local:")) ?: return null
        // Any failure in the metadata lookup becomes null, so the title still loads from file data
        // alone.
        val info = runCatching { LocalLibrary.info(title) }.getOrNull()
        val name = info?.name ?: title.name

        if (!title.series) {
            return newMovieLoadResponse(name, url, TvType.Movie, data(title.movie!!)) {
                fillLoadResponse(info, title)
            }
        }

        // Episode metadata is keyed as "season|episode", so season 1 episode 3 looks up "1|3"; a
        // missing key leaves only the file name.
        val episodes = title.episodes.map { ep ->
            val meta = info?.episodes?.get("${ep.season}|${ep.episode}")
            newEpisode(data(ep.video)) {
                this.season = ep.season
                this.episode = ep.episode
                // Prefer the name it looked up, then the file's cleaned-up name.
                this.name = meta?.optString("name").takeUnless { it.isNullOrBlank() }
                    ?: LocalLibrary.clean(ep.video.name)
                // optString gives an empty string for an absent key, and takeUnless turns blank
                // values into null so the field stays unset.
                description = meta?.optString("plot").takeUnless { it.isNullOrBlank() }
                posterUrl = meta?.optString("still").takeUnless { it.isNullOrBlank() }
            }
        }
        return newTvSeriesLoadResponse(name, url, TvType.TvSeries, episodes) {
            fillLoadResponse(info, title)
        }
    }

    /**
     * Shared by movie and series responses; year prefers the looked-up value over title.year, and
     * rating is read on a 10-point scale, e.g. 7.5 of 10.
     */
    private fun LoadResponse.fillLoadResponse(info: LocalLibrary.Info?, title: LocalLibrary.Title) {
        posterUrl = info?.poster
        backgroundPosterUrl = info?.backdrop
        plot = info?.plot
        year = info?.year ?: title.year
        tags = info?.genres
        score = info?.rating?.let { Score.from(it, 10) }
    }

    // A play target is the video's address and name, packed as JSON for loadLinks.
    private fun data(v: LocalLibrary.Video): String =
        JSONObject().put("uri", v.uri).put("name", v.name).toString()

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ): Boolean {
        // Data that does not parse as JSON returns false without calling callback.
        val v = runCatching { JSONObject(data) }.getOrNull() ?: return false
        // Exactly one link per play target; quality stays unknown because no resolution is read.
        callback(
            newExtractorLink(
                source = SOURCE,
                name = "This device",
                url = v.getString("uri"),
                type = ExtractorLinkType.VIDEO,
            ) { quality = Qualities.Unknown.value }
        )
        return true
    }
}
