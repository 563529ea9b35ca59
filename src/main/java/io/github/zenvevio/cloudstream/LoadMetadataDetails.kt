/*
 * Builds a Metadata.Info for a LoadResponse by enriching it from several sources, each switched on
 * by a Metadata flag. The parsed title, the year and the imdb id feed a TMDB lookup. That lookup
 * uses a stored match if one exists, otherwise an imdb-id find and then a title search, all
 * memoised through Metadata.cached. The full TMDB record is then parsed into display fields.
 * Cinemeta can supply a missing imdb id and the IMDb rating, and AniList adds a score, banner and
 * description for anime. The info value is rebuilt with copy at each stage, and the mutable imdbId
 * carries results forward to later stages.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.LoadResponse.Companion.getImdbId
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.imdbUrlToIdNullable
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private suspend fun loadMetadataDetails(scope: CoroutineScope, response: LoadResponse): Metadata.Info? {
    // Collects metadata from TMDB, Cinemeta and AniList in turn; returns null
    // when none of them found anything.
    val (title, titleYear) = Metadata.cleanTitle(response.name)
    // The response's own year wins; the year parsed out of the name is only a fallback.
    val year = response.year ?: titleYear
    // Reading the imdb id may throw, so it is read defensively, with a fallback
    // to extracting the tt id from an IMDb link in the url.
    var imdbId: String? = (runCatching { response.getImdbId() }.getOrNull())
        ?.takeIf { it.startsWith("tt") }
        ?: imdbUrlToIdNullable(response.url)
    // Starts with just the parsed title and imdb id, so any source that finds nothing leaves these
    // defaults in place.
    var info = Metadata.Info(title = title, imdbId = imdbId)
    // TMDB work runs only when a TMDB source exists and at least one feature that uses its data is
    // enabled.
    if (Metadata.hasTmdb && (Metadata.artwork || Metadata.extras || Metadata.posterRatings)) {
        var found: JSONObject? = null
        var pairMatched = false
        // A stored choice for this api and url takes precedence over any lookup; a null kind means
        // the pair points somewhere other than TMDB.
        val match = Metadata.chosenMatch(response.apiName, response.url)
        if (match != null) {
            val (kind, id) = match
            if (kind != null) {
                found = JSONObject().put("id", id).put("media_type", kind)
                pairMatched = true
            }
            // Pair known but non-TMDB: no TMDB enrichment; AniList etc. still run.
        } else {
            if (imdbId != null) {
                // The cache key includes the language, so lookups in different languages never
                // share an entry.
                found = Metadata.cached(Metadata.cacheKey("find", imdbId, Metadata.language)) { hitByImdb(imdbId) } as JSONObject?
            }
            if (found == null) {
                // The title search runs when there was no imdb id or the find produced nothing,
                // keyed by title, year, kind and language.
                found = Metadata.cached(Metadata.cacheKey("search", title, year, Metadata.kindOf(response.type), Metadata.language)) { hitBySearch(title, year, response) } as JSONObject?
            }
        }
        found?.let { chosen ->
            val hitMediaType = chosen.optString("media_type").ifBlank { Metadata.kindOf(response.type) ?: "movie" }
            val tmdbId = chosen.optInt("id")
            // If the full fetch yields nothing, the sparse hit itself is parsed, so most fields
            // below come out empty or null.
            val details = (Metadata.cached(Metadata.cacheKey("full", hitMediaType, tmdbId, Metadata.language)) { fullDetails(hitMediaType, tmdbId) } as JSONObject?) ?: chosen
            if (imdbId == null || pairMatched) {
                // A chosen match overrides any imdb id found earlier: take the
                // one of the matched entry instead.
                imdbId = (details.optJSONObject("external_ids")?.optString("imdb_id")
                    ?.takeIf { it.startsWith("tt") })
                    ?: details.optString("imdb_id").takeIf { it.startsWith("tt") }
            }
            val images = details.optJSONObject("images")
            // Logos are ranked by vote_average read as an integer, so 5.7 and 5.2 tie at 5; svg
            // files are skipped.
            val logoPath = images?.optJSONArray("logos")?.let { logos ->
                (0 until logos.length()).mapNotNull { logos.optJSONObject(it) }
                    .sortedByDescending { it.optInt("vote_average") }
                    .firstOrNull { !it.optString("file_path").endsWith(".svg") }?.optString("file_path")
            }
            // Keeps at most the first 15 cast entries, with a blank character becoming null.
            val cast = details.optJSONObject("credits")?.optJSONArray("cast")?.let { arr ->
                (0 until minOf(arr.length(), 15)).mapNotNull { arr.optJSONObject(it) }.map { actor ->
                    Metadata.Person(
                        name = actor.optString("name"),
                        character = actor.optString("character").ifBlank { null },
                        image = Metadata.image(actor.optString("profile_path"), "w185"),
                    )
                }
            } ?: emptyList()
            // Only YouTube videos count, the largest size wins, and its key becomes a watch URL.
            val trailer = details.optJSONObject("videos")?.optJSONArray("results")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                    .filter { it.optString("site") == "YouTube" }
                    .sortedByDescending { it.optInt("size") }
                    .firstOrNull()?.optString("key")?.let { "https://www.youtube.com/watch?v=$it" }
            }
            // Takes up to 20 items. "2019-05-03" gives year 2019, and isSeries uses the item's
            // media_type, or the hit's kind when that is blank.
            val similar = details.optJSONObject("recommendations")?.optJSONArray("results")?.let { arr ->
                (0 until minOf(arr.length(), 20)).mapNotNull { arr.optJSONObject(it) }.map { item ->
                    Metadata.Similar(
                        title = item.optString("title").ifBlank { item.optString("name") },
                        year = item.optString("release_date").ifBlank { item.optString("first_air_date") }.take(4).toIntOrNull(),
                        image = Metadata.image(item.optString("poster_path"), "w342"),
                        rating = item.optDouble("vote_average").takeIf { it > 0.0 },
                        tmdbId = item.optInt("id"),
                        isSeries = item.optString("media_type").ifBlank { if (hitMediaType == "movie") "movie" else "tv" } == "tv",
                    )
                }
            } ?: emptyList()
            // US certification: movies via release_dates (nested per country),
            // TV via content_ratings (flat).
            val certification = if (hitMediaType == "movie") {
                // Takes the first US entry, then the first non-blank certification among its
                // release dates.
                details.optJSONObject("release_dates")?.optJSONArray("results")
                    ?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } }
                    ?.firstOrNull { it.optString("iso_3166_1") == "US" }
                    ?.optJSONArray("release_dates")?.let { rds ->
                        (0 until rds.length()).mapNotNull { rds.optJSONObject(it)?.optString("certification") }
                            .firstOrNull { it.isNotBlank() }
                    }
            } else {
                details.optJSONObject("content_ratings")?.optJSONArray("results")
                    ?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } }
                    ?.firstOrNull { it.optString("iso_3166_1") == "US" }?.optString("rating")?.ifBlank { null }
            }
            // TMDB's localized title; the title parsed from response.name is only
            // the fallback when TMDB has none.
            val canonicalTitle = details.optString("title").ifBlank { details.optString("name") }.ifBlank { title }
            // Zero rating or vote count becomes null rather than being shown as 0.
            info = info.copy(
                title = canonicalTitle,
                tmdbId = tmdbId,
                mediaType = hitMediaType,
                rating = details.optDouble("vote_average").takeIf { rating -> rating > 0.0 },
                voteCount = details.optInt("vote_count").takeIf { votes -> votes > 0 },
                imdbId = imdbId,
                backdrop = Metadata.image(details.optString("backdrop_path"), "w1280"),
                logo = Metadata.image(logoPath, "w500"),
                overview = details.optString("overview").ifBlank { null },
                certification = certification,
                cast = cast,
                trailer = trailer,
                similar = similar,
            )
        }
    }
    // Still no imdb id: try to resolve one from the title and year.
    if (Metadata.cinemeta && imdbId == null && response.type != TvType.Live) {
        // Any failure in resolving is swallowed and leaves imdbId null.
        imdbId = runCatching {
            OnlineSubtitles.resolveImdb(
                OnlineSubtitles.Query(title, year, null,
                    if (Metadata.kindOf(response.type) == "tv") 1 else null, null),
            )
        }.getOrNull()
        info = info.copy(imdbId = imdbId)
    }
    if (Metadata.cinemeta && imdbId != null) {
        // Prefers the TMDB kind over the response type; "tv" maps to Cinemeta's "series" and
        // everything else to "movie".
        val cinemetaType = if ((info.mediaType ?: Metadata.kindOf(response.type)) == "tv") "series" else "movie"
        val meta = Metadata.cached(Metadata.cacheKey("cinemeta", cinemetaType, imdbId)) { cinemetaMeta(scope, cinemetaType, imdbId) } as JSONObject?
        info = info.copy(imdbRating = meta?.optString("imdbRating")?.toDoubleOrNull())
    }
    if (Metadata.anilist && Metadata.isAnime(response.type)) {
        Metadata.anilistMedia(title)?.let { anilist ->
            info = info.copy(
                anilistScore = anilist.optInt("averageScore").takeIf { it > 0 }?.let { it / 10.0 },
                backdrop = info.backdrop ?: anilist.optString("bannerImage").ifBlank { null },
                overview = info.overview ?: anilist.optString("description").replace(Regex("<[^>]+>"), "").ifBlank { null },
            )
        }
    }
    // Returns null unless some source contributed a tmdb id, an IMDb rating or an AniList score;
    // an imdb id alone does not count.
    return if (info.tmdbId != null || info.imdbRating != null || info.anilistScore != null) info else null
}
