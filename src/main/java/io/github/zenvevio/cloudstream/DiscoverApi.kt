/*
 * Resolves a URL holding an IMDb id, or a TMDB tv or movie id, into an IMDb id, fetches that
 * title's metadata from Cinemeta and builds a movie or series page. Each playable item on that
 * page carries a small JSON string of name, year, id, kind, season and episode. When an item is
 * played, loadLinks decodes that JSON and searches every provider from targets in parallel for a
 * matching title. It loads the first match, picks the right playable and streams its links and
 * subtitles back to the caller. The companion's origin map is shared by all calls and records
 * which provider produced each emitted link URL.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.AnimeSearchResponse
import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.MovieSearchResponse
import com.elvarex.cloudstream3.Score
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvSeriesSearchResponse
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.newEpisode
import com.elvarex.cloudstream3.newMovieLoadResponse
import com.elvarex.cloudstream3.newTvSeriesLoadResponse
import com.elvarex.cloudstream3.utils.ExtractorLink

import java.text.Normalizer
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

/**
 * Turns an IMDb or TMDB id into a title page using Cinemeta metadata, and plays it
 * through whichever enabled provider carries the same title.
 */
class DiscoverApi : MainAPI() {
    override var name = NAME
    override var mainUrl = "https://www.imdb.com"
    override var lang = "en"
    override val hasMainPage = false
    override val supportedTypes = setOf(TvType.Movie, TvType.TvSeries)

    // Every target provider is searched and drained within this one call.
    override val loadLinksTimeoutMs = 90_000L

    /**
     * Searching this provider always yields nothing, so titles are opened by passing an id URL to
     * load.
     */
    override suspend fun search(query: String): List<SearchResponse>? = emptyList()

    /**
     * Runs on the IO dispatcher because of the network lookups. It returns null when no id is
     * found, when Cinemeta has neither kind of the title, or when the name is blank.
     */
    override suspend fun load(url: String): LoadResponse? = withContext(Dispatchers.IO) {
        // series is null for a plain tt id, which makes cinemeta try both the movie and the series
        // endpoint.
        val (imdb, series) = imdbOf(url) ?: return@withContext null
        val (meta, isSeries) = cinemeta(imdb, series) ?: return@withContext null

        val title = meta.optString("name").takeIf(String::isNotBlank)
            ?: return@withContext null
        // Only the first four characters are read, so a range such as "2011–2019" gives 2011. The
        // separate year field is used only when that fails.
        val year = meta.optString("releaseInfo").take(4).toIntOrNull()
            ?: meta.optString("year").take(4).toIntOrNull()
        // Without a Cinemeta poster, a poster URL is built from the IMDb id.
        val poster = meta.optString("poster")
            .ifBlank { "https://images.metahub.space/poster/medium/$imdb/img" }
        val background = meta.optString("background").ifBlank { null }
        val genres = meta.optJSONArray("genres")?.let { a ->
            (0 until a.length()).map { a.optString(it) }
        }.orEmpty()
        val cast = meta.optJSONArray("cast")?.let { a ->
            (0 until a.length()).map { a.optString(it) }
        }.orEmpty()
        val rating = meta.optString("imdbRating").toDoubleOrNull()

        if (!isSeries) {
            // A movie's data has series false and zero season and episode, which loadLinks reads
            // back as null.
            return@withContext newMovieLoadResponse(
                title, url, TvType.Movie, dataJson(title, year, imdb, false, null, null),
            ) {
                posterUrl = poster
                backgroundPosterUrl = background
                plot = meta.optString("description").takeIf(String::isNotBlank)
                this.year = year
                this.tags = genres
                score = rating?.let { Score.from(it, 10) }
                LoadResponse.addActorNames(this, cast)
                LoadResponse.addImdbId(this, imdb)
            }
        }

        val videos = meta.optJSONArray("videos")
        // Items with season 0 or no season are dropped. The rest are sorted by season, then by
        // episode, with number standing in when episode is absent, so S1E10 comes before S2E1.
        val episodes = (0 until (videos?.length() ?: 0))
            .mapNotNull { videos?.optJSONObject(it) }
            .filter { it.optInt("season") > 0 }
            .sortedWith(compareBy({ it.optInt("season") }, { it.optInt("episode", it.optInt("number")) }))
            .map { video ->
                val season = video.optInt("season")
                // optInt's fallback reads number when episode is missing. If both are missing the
                // result is 0.
                val number = video.optInt("episode", video.optInt("number"))
                newEpisode(dataJson(title, year, imdb, true, season, number)) {
                    this.name = video.optString("name").ifBlank { video.optString("title") }
                        .takeIf(String::isNotBlank)
                    this.season = season
                    episode = number
                    posterUrl = video.optString("thumbnail").takeIf(String::isNotBlank)
                    description = video.optString("overview").ifBlank { video.optString("description") }
                        .takeIf(String::isNotBlank)
                    // released must be an ISO-8601 instant. If it is missing or unparsable, date
                    // is left unset and no error is raised.
                    runCatching { Instant.parse(video.optString("released")).toEpochMilli() }
                        .getOrNull()?.let { date = it }
                }
            }

        newTvSeriesLoadResponse(title, url, TvType.TvSeries, episodes) {
            posterUrl = poster
            backgroundPosterUrl = background
            plot = meta.optString("description").takeIf(String::isNotBlank)
            this.year = year
            this.tags = genres
            score = rating?.let { Score.from(it, 10) }
            LoadResponse.addActorNames(this, cast)
            LoadResponse.addImdbId(this, imdb)
        }
    }

    override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse? = null

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit,
    ): Boolean {
        // data is the string built by dataJson. The zeros written there for absent values are
        // turned back into null by the takeIf checks.
        val json = JSONObject(data)
        val want = Want(
            name = json.optString("name"),
            year = json.optInt("year").takeIf { it > 0 },
            series = json.optBoolean("series"),
            season = json.optInt("season").takeIf { it > 0 },
            episode = json.optInt("episode").takeIf { it > 0 },
        )

        // Counts links passed to callback. It decides the Boolean result.
        var found = 0

        // Every provider is asked in parallel, each within its own time limit;
        // a provider's Done event ends its stream.
        coroutineScope {
            targets().forEach { provider ->
                launch(Engine.dispatcher) {
                    // A timeout yields null instead of throwing, so a slow provider ends quietly
                    // without failing the others.
                    withTimeoutOrNull(75_000L) {
                        // Catches anything thrown by search, load or the stream, including the
                        // CancellationException raised on Done. As a result, one provider
                        // finishing or failing never cancels the coroutineScope or its sibling
                        // launches.
                        runCatching {
                            val info = find(provider, want)
                            if (info != null) {
                                Engine.links(provider, info.data).collect { event ->
                                    when (event) {
                                        is LinkEvent.Link -> {
                                            // The origin entry is written before callback runs, so
                                            // it already exists when the link is handed on.
                                            origin[event.link.url] = provider.name
                                            found++
                                            callback(event.link)
                                        }
                                        is LinkEvent.Subtitle -> subtitleCallback(event.subtitle)
                                        is LinkEvent.Done -> throw CancellationException("done")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // True as soon as any provider emitted at least one link.
        return found > 0
    }

    /**
     * Searches [other] for the wanted title, keeps results whose normalized name,
     * year (within one) and kind match, and returns the matching playable of the
     * first one.
     */
    private suspend fun find(other: MainAPI, want: Want): Playable? {
        // Only the first page of search results is considered.
        val items = other.search(want.name, 1)?.items.orEmpty()
        val target = norm(want.name)
        val hit = items
            .filter {
                // A leading "the" is ignored on both sides, so "theoffice" and "office" match.
                norm(it.name) == target ||
                    norm(it.name).removePrefix("the") == target.removePrefix("the")
            }
            .filter { result ->
                val year = yearOf(result)
                // Years within one are accepted. Wanting 2010, a result from 2011 is kept and one
                // from 2012 is dropped. A missing year on either side always passes.
                want.year == null || year == null || abs(year - want.year) <= 1
            }
            .filter {
                // Movie and AnimeMovie count as movies. A result is kept when being a movie is the
                // opposite of want.series. For example, a TvSeries result for a wanted series
                // gives false != true, so it is kept. A result with no type always passes.
                it.type == null || (it.type in setOf(TvType.Movie, TvType.AnimeMovie)) != want.series
            }
            .firstOrNull() ?: return null

        val response = Titles.load(other, hit.url) ?: return null
        val playables = Engine.playables(response)
        // For a movie, the first playable is taken.
        if (!want.series) return playables.firstOrNull()
        // A missing season counts as 1 on both sides. This way a provider that lists episodes
        // without season numbers still matches season 1.
        return playables.firstOrNull {
            it.episode == want.episode && (it.season ?: 1) == (want.season ?: 1)
        }
    }

    private data class Want(
        val name: String, val year: Int?, val series: Boolean,
        val season: Int?, val episode: Int?,
    )

    /**
     * Absent year, season and episode are stored as 0 rather than left out, matching how loadLinks
     * reads them back.
     */
    private fun dataJson(name: String, year: Int?, imdb: String, series: Boolean, season: Int?, episode: Int?) =
        JSONObject()
            .put("name", name)
            .put("year", year ?: 0)
            .put("imdb", imdb)
            .put("series", series)
            .put("season", season ?: 0)
            .put("episode", episode ?: 0)
            .toString()

    companion object {
        const val NAME = "Discover"

        /** Which provider each emitted link came from. */
        val origin = ConcurrentHashMap<String, String>()

        /** Providers worth asking: not our own catalogues, not live TV, not NSFW-only. */
        fun targets(): List<MainAPI> = Engine.providers().filter {
            // Drops the catalogue-style providers named here, any whose first supported type
            // LiveTv reports as TV, and any that support only NSFW.
            it !is DiscoverApi && it !is LocalApi
                    && it !is WeTrakrApi && it !is MdbListApi
                    && !LiveTv.isTvType(it.supportedTypes.firstOrNull()?.name ?: "")
                    && it.supportedTypes.any { type -> type != TvType.NSFW }
        }

        fun canOpen(url: String): Boolean =
            Regex("""^(discover|list):(tt\d+|(tv|movie):\d+)""").containsMatchIn(url)

        internal suspend fun imdbOf(url: String): Pair<String, Boolean?>? {
            // A tt id anywhere in the URL wins, and the kind is left unknown.
            Regex("""(tt\d+)""").find(url)?.let { return it.value to null }
            // TMDB ids are taken only after a discover: prefix. Anything else returns null.
            val m = Regex("""discover:(tv|movie):(\d+)""").find(url) ?: return null
            val isTv = m.groupValues[1] == "tv"
            val id = m.groupValues[2]
            // The kind is known from the URL path. The external id is accepted only if it begins
            // with "tt".
            val ids = Metadata.tmdbGet("/${if (isTv) "tv" else "movie"}/$id/external_ids")
                ?: return null
            return ids.optString("imdb_id").takeIf { it.startsWith("tt") }?.let { it to isTv }
        }

        /**
         * Fetches the title from Cinemeta, trying the expected type first and the
         * other one after it; both when the type is unknown.
         */
        private suspend fun cinemeta(imdb: String, series: Boolean?): Pair<JSONObject, Boolean>? {
            // true gives [true, false] and false gives [false, true]. For null, listOfNotNull
            // yields an empty list, which becomes [false, true].
            val order = listOfNotNull(series, series?.not()).ifEmpty { listOf(false, true) }
            for (isSeries in order) {
                val meta = runCatching {
                    val text = app.get(
                        "${Metadata.cinemetaBase}/meta/${if (isSeries) "series" else "movie"}/$imdb.json",
                        timeout = 20L,
                    ).text
                    // Network, timeout and JSON errors all become null, and the next kind is
                    // tried.
                    JSONObject(text).optJSONObject("meta")
                }.getOrNull()
                // A meta object without a name is treated as missing.
                if (meta != null && meta.optString("name").isNotBlank()) return meta to isSeries
            }
            return null
        }

        /** Lowercase, accent-free title with any "(yyyy)" and non-alphanumerics removed. */
        private fun norm(s: String): String =
            Normalizer.normalize(s.lowercase(Locale.ROOT), Normalizer.Form.NFD)
                .replace(Regex("""\(\d{4}\)|[^a-z0-9]"""), "")

        /**
         * Other response types give null, and null always passes the year filter in find.
         */
        private fun yearOf(r: SearchResponse): Int? = when (r) {
            is MovieSearchResponse -> r.year
            is TvSeriesSearchResponse -> r.year
            is AnimeSearchResponse -> r.year
            else -> null
        }
    }
}
