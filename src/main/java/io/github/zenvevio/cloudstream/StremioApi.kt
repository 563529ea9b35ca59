/*
 * Adapts one Stremio add-on to CloudStream's provider interface, turning its catalogs into
 * main-page rows and search sources, and its meta JSON into movie or series pages. Catalog entries
 * get a "/meta/type/id" URL on the add-on's base, which load parses back to fetch meta from this
 * add-on or another enabled one serving it. Each playable item carries a JSON string of type and
 * id, which loadLinks passes on with its callbacks. A per-catalog page size is learned from page
 * 1, so skip offsets for later pages depend on that first request.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageData
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.SubtitleFile
import com.elvarex.cloudstream3.newEpisode
import com.elvarex.cloudstream3.newHomePageResponse
import com.elvarex.cloudstream3.newMovieLoadResponse
import com.elvarex.cloudstream3.newMovieSearchResponse
import com.elvarex.cloudstream3.newTvSeriesLoadResponse
import com.elvarex.cloudstream3.utils.ExtractorLink

import java.net.URLDecoder

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import org.json.JSONObject

/**
 * Bridges one Stremio add-on into a CloudStream [MainAPI]. Catalogs become main-page rows,
 * `/catalog` answers search + paging, `/meta` answers details, and `/stream` feeds playback.
 */
class StremioApi(internal val addon: StremioAddons.Addon) : MainAPI() {

    private val manifest = addon.manifest

    override var name = manifest.name
    override var mainUrl = addon.base
    override var lang = "en"

    /**
     * Catalogs judged TV by LiveTv.isTvType are dropped here, so they appear in neither rows nor
     * search.
     */
    private val catalogs = manifest.catalogs.filterNot { LiveTv.isTvType(it.type) }

    override val hasMainPage = catalogs.any { !it.needsExtra }

    override val supportedTypes = manifest.types
        .filterNot { LiveTv.isTvType(it) }
        .map { StremioAddons.tvType(it) }
        .toSet()

    /**
     * Row data is "type/id", split back in getMainPage; a movie catalog "top" named "Popular"
     * gives the row "Popular · Movies" with data "movie/top".
     */
    override val mainPage = catalogs.filter { !it.needsExtra }
        .map { MainPageData("${it.name} · ${typeLabel(it.type)}", "${it.type}/${it.id}") }

    /**
     * Unknown types are only capitalised, so "anime" becomes "Anime".
     */
    private fun typeLabel(type: String) = when (type) {
        "movie" -> "Movies"
        "series" -> "Series"
        "tv", "channel" -> "TV"
        else -> type.replaceFirstChar { it.uppercase() }
    }

    private fun JSONObject.toSearch(defaultType: String): SearchResponse? {
        // The early return drops entries without an id, and metas discards those nulls through
        // mapNotNull.
        val id = optString("id").ifBlank { return null }
        val type = optString("type").ifBlank { defaultType }
        return newMovieSearchResponse(
            optString("name", id),
            "${addon.base}/meta/$type/${StremioAddons.encode(id)}",
            StremioAddons.tvType(type)
        ) {
            posterUrl = optString("poster").takeIf { it.startsWith("http") }
            // Takes the year from the first four characters, so "2019–2021" gives 2019, and a
            // non-numeric prefix gives null.
            year = optString("releaseInfo").take(4).toIntOrNull()
            score = optString("imdbRating").toDoubleOrNull()
                ?.let { com.elvarex.cloudstream3.Score.from10(it) }
        }
    }

    /** A result for an IMDb title that this add-on opens by id (MDBList rows); null without a title. */
    fun titleFor(imdb: String, series: Boolean, title: String, year: Int?): SearchResponse? {
        if (title.isBlank()) return null
        val type = if (series) "series" else "movie"
        return newMovieSearchResponse(title, "${addon.base}/meta/$type/${StremioAddons.encode(imdb)}", StremioAddons.tvType(type)) {
            // The poster URL is built from the IMDb id alone, without any request to the add-on.
            posterUrl = "https://images.metahub.space/poster/medium/$imdb/img"
            this.year = year
        }
    }

    internal fun JSONObject?.metas(type: String): List<SearchResponse> {
        // A null response or one without a "metas" array yields an empty list, which callers treat
        // as no results.
        val arr = this?.optJSONArray("metas") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.toSearch(type) }
    }

    override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse {
        // The data must contain a slash, as mainPage builds it; limit 2 keeps any later slashes
        // inside the catalog id.
        val (type, catalogId) = request.data.split('/', limit = 2)
        // Page size is learned from what this addon returns on page 1; 100 until then.
        val pageSize = pageSizes[request.data] ?: 100
        // With a learned size of 20, page 3 requests "/skip=40", while page 1 has no skip segment.
        val skip = if (page > 1) "/skip=${(page - 1) * pageSize}" else ""
        val url = "${addon.base}/catalog/$type/${StremioAddons.encode(catalogId)}$skip.json"
        val items = StremioAddons.json(url).metas(type)
        // Only a non-empty first page records the size, so an empty page 1 leaves the default of
        // 100.
        if (page == 1 && items.isNotEmpty()) pageSizes[request.data] = items.size
        // Paging stops at the first empty page or at page 50, whichever comes first.
        return newHomePageResponse(request.name, items, hasNext = items.isNotEmpty() && page < 50)
    }

    /**
     * Keyed by the row's "type/id" data and kept for the lifetime of this instance.
     */
    private val pageSizes = mutableMapOf<String, Int>()

    override suspend fun search(query: String) = coroutineScope {
        // Each searchable catalog is queried concurrently, and results are merged with duplicate
        // URLs dropped, keeping the first.
        catalogs.filter { it.searchable }.map { catalog ->
            async {
                // URLEncoder turns spaces into "+", so they are rewritten, e.g. "star wars"
                // becomes "star%20wars".
                val encoded = java.net.URLEncoder.encode(query, "UTF-8").replace("+", "%20")
                StremioAddons.json("$mainUrl/catalog/${catalog.type}/${StremioAddons.encode(catalog.id)}/search=$encoded.json")
                    .metas(catalog.type)
            }
        }.awaitAll().flatten().distinctBy { it.url }
    }

    override suspend fun load(url: String): LoadResponse? {
        // A URL without "/meta/" gives an empty path, so both type and id come out empty.
        val path = url.substringAfter("/meta/", "")
        val type = path.substringBefore('/')
        // The id is decoded because toSearch and titleFor encoded it into the URL.
        val id = URLDecoder.decode(path.substringAfter('/'), "UTF-8")

        fun JSONObject.stringList(field: String) = optJSONArray(field)
            ?.let { arr -> (0 until arr.length()).map { arr.optString(it) } }

        // Try the owning add-on first, then any other enabled add-on that serves this meta.
        val candidates = (listOf(addon) + StremioAddons.enabled().filter { it.url != addon.url })
            .filter { it.manifest.serves("meta", type, id) }
        // The first candidate whose response has a "meta" object wins, and when none does, load
        // returns null.
        val meta = candidates.firstNotNullOfOrNull { candidate ->
            StremioAddons.json("${candidate.base}/meta/$type/${StremioAddons.encode(id)}.json")
                ?.optJSONObject("meta")
        } ?: return null
        val title = meta.optString("name", id)
        val videos = meta.optJSONArray("videos")
            ?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } }
            ?: emptyList()

        fun withDetails(resp: LoadResponse) = resp.apply {
            posterUrl = meta.optString("poster").takeIf { it.startsWith("http") }
            backgroundPosterUrl = meta.optString("background").takeIf { it.startsWith("http") }
            logoUrl = meta.optString("logo").takeIf { it.startsWith("http") }
            plot = meta.optString("description").takeIf { it.isNotBlank() }
            year = meta.optString("releaseInfo").take(4).toIntOrNull()
                ?: meta.optString("year").take(4).toIntOrNull()
            score = meta.optString("imdbRating").toDoubleOrNull()
                ?.let { com.elvarex.cloudstream3.Score.from10(it) }
            // Stremio uses both "genre" and "genres" depending on the add-on.
            tags = meta.stringList("genres") ?: meta.stringList("genre")
            duration = meta.optString("runtime").filter { it.isDigit() }.toIntOrNull()
            contentRating = meta.optString("certification").takeIf { it.isNotBlank() }
            addActorNames(meta.stringList("cast")?.take(15))
            // Prefer the meta's `imdb_id`, else the id itself when it is an IMDb id.
            (meta.optString("imdb_id").takeIf { it.startsWith("tt") } ?: id.takeIf { it.startsWith("tt") })
                ?.let { addImdbId(it) }
        }

        // A "movie" type is never a series, and other types become series only if some video has a
        // season or episode field.
        val isSeries = type != "movie" && videos.any { it.has("season") || it.has("episode") }
        return if (!isSeries) {
            // A single video's own id, when present, is what streams are looked up by.
            val only = videos.singleOrNull()
            // With zero videos or several, the meta's own id is used for streams.
            val videoId = only?.optString("id")?.takeIf { it.isNotBlank() } ?: id
            newMovieLoadResponse(title, url, StremioAddons.tvType(type), video(type, videoId)) { withDetails(this) }
        } else {
            // Videos without an id still become episodes, and the list is sorted by season then
            // episode, with missing numbers counted as 0.
            val episodes = videos.map { v ->
                val vid = v.optString("id")
                newEpisode(video(type, vid)) {
                    name = v.optString("name").ifBlank { v.optString("title") }.ifBlank { null }
                    // optInt returns 0 for a missing field, so the check maps it to null.
                    season = v.optInt("season").takeIf { it > 0 }
                    episode = v.optInt("episode").takeIf { it > 0 }
                        ?: v.optInt("number").takeIf { it > 0 }
                    posterUrl = v.optString("thumbnail").takeIf { it.startsWith("http") }
                    description = v.optString("overview").ifBlank { v.optString("description") }.ifBlank { null }
                }
            }.sortedWith(compareBy({ it.season ?: 0 }, { it.episode ?: 0 }))
            newTvSeriesLoadResponse(title, url, StremioAddons.tvType(type), episodes) { withDetails(this) }
        }
    }

    /**
     * Builds the playback data string, a JSON object holding just the type and id fields.
     */
    private fun video(type: String, id: String): String =
        org.json.JSONObject().put("type", type).put("id", id).toString()

    override suspend fun loadLinks(
        data: String,
        isCasting: Boolean,
        subtitleCallback: (SubtitleFile) -> Unit,
        callback: (ExtractorLink) -> Unit
    ) = coroutineScope {
        // Forwards to the three-argument overload, which takes the stream callback before the
        // subtitle callback.
        loadLinks(data, callback, subtitleCallback)
    }
}
