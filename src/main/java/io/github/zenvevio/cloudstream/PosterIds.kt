package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.MovieSearchResponse
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.TvSeriesSearchResponse

import kotlinx.coroutines.CoroutineScope

/** TMDB id, IMDb id and movie flag for a search result, or null when nothing matches. */
suspend fun posterIds(item: SearchResponse, scope: CoroutineScope): Triple<Int?, String?, Boolean?>? {
    val kind = Metadata.kindOf(item.type)
    val movie = kind?.let { it == "movie" }
    // 1) the link itself may already point at an IMDb title
    Regex("tt\\d{5,}").find(item.url)?.value?.let { return Triple(null, it, movie) }
    // 2) a previously chosen match wins
    val (query, yearFromTitle) = Metadata.cleanTitle(item.name)
    val year = yearFromTitle ?: (item as? MovieSearchResponse)?.year ?: (item as? TvSeriesSearchResponse)?.year
    if (Metadata.hasTmdb) {
        Metadata.chosenMatch(item.apiName, item.url)?.let { (m, id) ->
            val mediaType = m ?: return null
            return Triple(id, null, mediaType == "movie")
        }
        // 3) TMDB search by title
        val hit = Metadata.cached(Metadata.cacheKey("search", query, year, kind, Metadata.language)) {
            Metadata.searchTmdb(query, year, kind)
        }
        if (hit != null) {
            val mediaType = hit.optString("media_type").ifBlank { kind.orEmpty() }
            return Triple(hit.optInt("id").takeIf { it > 0 }, null, if (mediaType.isNotBlank()) mediaType == "movie" else movie)
        }
    }
    // 4) last resort: Cinemeta text search (also covers posters with no TMDB match)
    if (!Metadata.cinemeta || kind == null) return null
    val type = if (kind == "movie") "movie" else "series"
    val hit = Metadata.cached(Metadata.cacheKey("cinemeta-search", type, query, year)) {
        fetchPosterHitSearch(scope, query, type, year)
    } ?: return null
    val imdb = hit.optString("imdb_id").ifBlank { hit.optString("id") }.takeIf { it.startsWith("tt") }
    return imdb?.let { Triple(null, it, movie) }
}
