// Stand-in plug-in (class standin.MoviesPlugin), built against the provider API on its own, not into the app: the
// repository stand-in packs its classes into each `.cs3`. Its provider answers the main page, search, load (movies,
// and series with episodes) and loadLinks from the add-on stand-in (`cs.stremio.addon`) over the `app` client.
package standin

import android.content.Context
import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageData
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.mapper
import com.elvarex.cloudstream3.newEpisode
import com.elvarex.cloudstream3.newHomePageResponse
import com.elvarex.cloudstream3.newMovieLoadResponse
import com.elvarex.cloudstream3.newMovieSearchResponse
import com.elvarex.cloudstream3.newTvSeriesLoadResponse
import com.elvarex.cloudstream3.plugins.Plugin
import com.elvarex.cloudstream3.utils.ExtractorLink
import com.elvarex.cloudstream3.utils.getQualityFromName
import com.elvarex.cloudstream3.utils.newExtractorLink
import com.fasterxml.jackson.databind.JsonNode
import java.net.URLEncoder

class MoviesPlugin : Plugin() {
    override fun load(context: Context) = registerMainAPI(StandInMovies())
}

/** A title's url is `{type}/{id}`, an episode's data `series/{id}:{season}:{episode}`, as the add-on names them. */
class StandInMovies : MainAPI() {
    override var name = "Stand-in Movies"
    override var mainUrl = System.getProperty("cs.stremio.addon").orEmpty()
    override val hasMainPage = true
    override val supportedTypes = setOf(TvType.Movie, TvType.TvSeries)
    override val mainPage = listOf(MainPageData("Movies", "movie"), MainPageData("Series", "series"))

    private suspend fun get(path: String): JsonNode = mapper.readTree(app.get("$mainUrl/$path.json").text)

    private fun result(meta: JsonNode): SearchResponse = meta.path("type").asText().let { type ->
        newMovieSearchResponse(meta.path("name").asText(), "$type/${meta.path("id").asText()}", if (type == "series") TvType.TvSeries else TvType.Movie) {
            posterUrl = meta.path("poster").asText(null)
            year = meta.path("year").asInt(0).takeIf { it > 0 }
        }
    }

    override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse =
        newHomePageResponse(request, get("catalog/${request.data}/top/skip=${(page - 1) * 20}").path("metas").map(::result))

    override suspend fun search(query: String): List<SearchResponse> = listOf("movie", "series").flatMap { type ->
        get("catalog/$type/top/search=${URLEncoder.encode(query, "UTF-8")}").path("metas").map(::result)
    }

    override suspend fun load(url: String): LoadResponse? {
        val meta = get("meta/$url").path("meta").takeIf { it.isObject } ?: return null
        val title = meta.path("name").asText()
        val page = if (meta.path("type").asText() == "series") {
            newTvSeriesLoadResponse(title, url, TvType.TvSeries, meta.path("videos").map { v ->
                newEpisode("series/${v.path("id").asText()}") {
                    name = v.path("title").asText(null); season = v.path("season").asInt(); episode = v.path("episode").asInt()
                }
            })
        } else newMovieLoadResponse(title, url, TvType.Movie, url)
        return page.apply {
            plot = meta.path("description").asText(null)
            posterUrl = meta.path("poster").asText(null)
            year = meta.path("year").asInt(0).takeIf { it > 0 }
            tags = meta.path("genres").map { it.asText() }
        }
    }

    override suspend fun loadLinks(data: String, isCasting: Boolean, subtitleCallback: (SubtitleFile) -> Unit,
                                   callback: (ExtractorLink) -> Unit): Boolean {
        val streams = get("stream/$data").path("streams")
        streams.forEach { s ->
            callback(newExtractorLink(s.path("name").asText(), "${s.path("name").asText()} ${s.path("title").asText()}", s.path("url").asText()) {
                quality = getQualityFromName(s.path("title").asText())
            })
        }
        return streams.size() > 0
    }
}
