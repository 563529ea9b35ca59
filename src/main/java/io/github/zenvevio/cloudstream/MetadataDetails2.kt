/*
 * Builds a Metadata.Info for a LoadResponse by combining up to three sources in order. The title
 * is cleaned, and the year and an IMDb id come from the response, with the parsed title and the
 * URL as fallbacks. TMDB is matched by a stored pairing, an IMDb lookup or a name search, and its
 * details fill in artwork, cast, trailer, recommendations and certification. Cinemeta then adds an
 * IMDb rating once an id exists, and AniList adds a score for anime and fills gaps, so each step
 * reads what the earlier ones left in info.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.LoadResponse.Companion.getImdbId
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.imdbUrlToIdNullable
import org.json.JSONObject
import kotlin.math.min

/** Network: a TMDB resolve + details + certification, a Cinemeta rating,
 *  and/or one AniList match. Returns null when nothing was resolved. */
internal suspend fun Metadata.load(response: LoadResponse): Metadata.Info? {
    val (cleaned, parsedYear) = Metadata.cleanTitle(response.name)
    val safeTitle = cleaned
    val safeYear = response.year ?: parsedYear
    // Only ids starting with "tt" are kept, and a throwing getImdbId yields null instead of
    // failing the load.
    var info = io.github.zenvevio.cloudstream.Metadata.Info(safeTitle, imdbId = runCatching { response.getImdbId() }.getOrNull()?.takeIf { it.startsWith("tt") })
    if (info.imdbId == null) info = info.copy(imdbId = imdbUrlToIdNullable(response.url))

    var tmdb: JSONObject? = null
    // TMDB is contacted only when it is available and at least one of artwork, extras or
    // posterRatings is enabled.
    val tmdbWanted = hasTmdb && (artwork || extras || posterRatings)
    val paired = if (tmdbWanted) chosenMatch(response.apiName, response.url) else null
    when {
        !tmdbWanted -> { }
        // A pairing without a media type records a deliberate no-match.
        paired != null && paired.first == null -> { }
        // A stored pairing skips both lookups and builds a minimal match holding only id and
        // media_type, so the details fetch below supplies everything else.
        paired != null -> tmdb = JSONObject().put("id", paired.second).put("media_type", paired.first)
        else -> {
            // The IMDb lookup runs only when an id exists; the let leaves tmdb null otherwise.
            tmdb = info.imdbId?.let { cached(cacheKey("find", it, language)) { findByImdb(it) } }
            if (tmdb == null) {
                // Fall back to a name search when there is no IMDb id or the IMDb lookup found nothing.
                tmdb = cached(cacheKey("search", safeTitle, safeYear, kindOf(response.type), language)) {
                    searchByName(safeTitle, safeYear, response)
                }
            }
        }
    }
    tmdb?.let { match ->
        val mt = match.optString("media_type").ifBlank { kindOf(response.type) ?: "movie" }
        val details = cached(cacheKey("full", mt, match.optInt("id"), language)) { fullDetails(mt, match.optInt("id")) }
        // If the full details come back null, fields are read from the bare match, so extras such
        // as cast or logos end up empty.
        val d = details ?: match
        // A paired match takes its IMDb id from TMDB, not from the provider.
        if (paired != null) info = info.copy(imdbId = null)
        // external_ids is tried before the top-level imdb_id, and either value needs the "tt"
        // prefix.
        if (info.imdbId == null) info = info.copy(imdbId = d.optJSONObject("external_ids")?.optString("imdb_id")?.takeIf { it.startsWith("tt") } ?: d.optString("imdb_id").takeIf { it.startsWith("tt") })

        val logos = d.optJSONObject("images")?.optJSONArray("logos")
        // Logos are ranked by logoSortKey, highest first, and the first one whose path does not
        // end in .svg is taken.
        val logoPath = logos?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.sortedByDescending { logoSortKey(it) }
                .firstOrNull { !it.optString("file_path").endsWith(".svg") }?.optString("file_path")
        }

        // At most the first 15 cast entries are kept, and a blank character name becomes null.
        val cast = d.optJSONObject("credits")?.optJSONArray("cast")?.let { arr ->
            (0 until min(arr.length(), 15)).mapNotNull { arr.optJSONObject(it) }.map { p ->
                io.github.zenvevio.cloudstream.Metadata.Person(p.optString("name"), p.optString("character").takeIf { it.isNotBlank() }, image(p.optString("profile_path"), "w185"))
            }
        } ?: emptyList()

        // Only YouTube videos are considered, and the best one by videoSortKey becomes a watch URL
        // built from its key.
        val trailer = d.optJSONObject("videos")?.optJSONArray("results")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.filter { it.optString("site") == "YouTube" }
                .sortedByDescending { videoSortKey(it) }
                .firstOrNull()?.optString("key")?.let { "https://www.youtube.com/watch?v=$it" }
        }

        // Keeps up to 20 recommendations; a year is the first four characters of the date, so
        // "2019-05-01" gives 2019 and a blank date gives null.
        val similar = d.optJSONObject("recommendations")?.optJSONArray("results")?.let { arr ->
            (0 until min(arr.length(), 20)).mapNotNull { arr.optJSONObject(it) }.map { s ->
                io.github.zenvevio.cloudstream.Metadata.Similar(
                    title = s.optString("title").ifBlank { s.optString("name") },
                    year = (s.optString("release_date").ifBlank { s.optString("first_air_date") }.take(4).toIntOrNull()),
                    poster = image(s.optString("poster_path"), "w342"),
                    rating = s.optDouble("vote_average").takeIf { it > 0 },
                )
            }
        } ?: emptyList()

        // Movies take the first non-blank certification in the US release dates, while other media
        // types read the US content rating.
        val certification = if (mt == "movie") {
            d.optJSONObject("release_dates")?.optJSONArray("results")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.firstOrNull { it.optString("iso_3166_1") == "US" }
                    ?.optJSONArray("release_dates")?.let { r -> (0 until r.length()).mapNotNull { r.optJSONObject(it)?.optString("certification") }.firstOrNull { it.isNotBlank() } }
            }
        } else {
            d.optJSONObject("content_ratings")?.optJSONArray("results")?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.firstOrNull { it.optString("iso_3166_1") == "US" }?.optString("rating")?.takeIf { it.isNotBlank() }
            }
        }

        // Zero vote averages and vote counts become null so they do not show as real values.
        info = info.copy(
            title = d.optString("title").ifBlank { d.optString("name") }.ifBlank { safeTitle },
            tmdbId = match.optInt("id"),
            mediaType = mt,
            rating = d.optDouble("vote_average").takeIf { it > 0 },
            votes = d.optInt("vote_count").takeIf { it > 0 },
            backdrop = image(d.optString("backdrop_path"), "w1280"),
            logo = image(logoPath, "w500"),
            overview = d.optString("overview").takeIf { it.isNotBlank() },
            certification = certification,
            cast = cast,
            trailer = trailer,
            similar = similar,
        )
    }
    // Still no IMDb id: let OnlineSubtitles resolve one from title and year.
    if (cinemeta && info.imdbId == null && response.type != TvType.Live) {
        val title = safeTitle
        val year = safeYear
        // For tv kinds the fourth query argument is 1; any failure in resolveImdb leaves the id
        // null.
        info = info.copy(imdbId = runCatching { OnlineSubtitles.resolveImdb(OnlineSubtitles.Query(title, year, null, if (kindOf(response.type) == "tv") 1 else null, null)) }.getOrNull())
    }
    // This also runs for ids found by TMDB or the resolver above, not only ids from the provider.
    if (cinemeta && info.imdbId != null) {
        val mt = info.mediaType ?: kindOf(response.type)
        // Cinemeta is queried with "series" for tv and "movie" for everything else.
        val type = if (mt == "tv") "series" else "movie"
        val id = info.imdbId
        val meta = id?.let { cached(cacheKey("cinemeta", type, it)) { cinemetaDetails(type, it) } }
        info = info.copy(
            imdbRating = meta?.optString("imdbRating")?.toDoubleOrNull(),
        )
    }
    // AniList only fills backdrop and overview when TMDB left them empty; an averageScore of 85
    // becomes 8.5, and HTML tags are stripped from the description.
    anilist.takeIf { it && isAnime(response.type) }?.let {
        anilistMedia(safeTitle)?.let { a ->
        info = info.copy(
            anilistScore = a.optInt("averageScore").takeIf { it > 0 }?.div(10.0),
            backdrop = info.backdrop ?: a.optString("bannerImage").takeIf { it.isNotBlank() },
            overview = info.overview ?: a.optString("description").replace(Regex("<[^>]+>"), "").takeIf { it.isNotBlank() },
        )
        }
    }
    // Returns null unless TMDB matched, Cinemeta gave a rating or AniList gave a score.
    return info.takeIf { it.tmdbId != null || it.imdbRating != null || it.anilistScore != null }
}
