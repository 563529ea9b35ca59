/*
 * Supplies the home-screen browse lists and genre pages, drawing on TMDB when Metadata reports it
 * is available and on Cinemeta's catalogs otherwise. Callers first call genres to get id/name
 * pairs, then rows for the home screen or page for one genre and sort. Both backends parse their
 * JSON into Title cards. tmdbList and cinemeta keep fetched lists in the shared memory map for
 * thirty minutes, and empty results are never stored.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.Score
import com.elvarex.cloudstream3.SearchQuality
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * "Discover" data source for the home screen. When [Metadata.hasTmdb] is true, every browse list
 * comes from TMDB: its trending / popular / top-rated / now-playing / airing-today / per-provider
 * discover lists and its genre lists. Otherwise it uses Cinemeta's IMDb catalogs.
 *
 * The home screen builds its rows from [rows]; genre pages use [page] with genre ids from
 * [genres]. Lists are kept in a short in-memory cache.
 */
object Discover {

    /** True when TMDB backs Discover. */
    val fromTmdb: Boolean get() = Metadata.hasTmdb

    /** Which backend Discover is using right now. */
    val source: String get() = if (fromTmdb) "TMDB" else "IMDb (Cinemeta)"

    /** Sort options the current backend supports. */
    val sorts: List<Sort> get() = if (fromTmdb) Sort.entries else listOf(Sort.POPULAR, Sort.TOP)

    /** A title card. */
    class Title(
        override val name: String,
        override val url: String,
        override var type: TvType,
        override var posterUrl: String?,
        override var score: Score?,
        val year: Int?,
        val overview: String?,
        val searchName: String? = null,
    ) : SearchResponse {
        // These fields are fixed for every card: apiName is always "Discover", and headers, id and
        // quality start as null.
        override val apiName = "Discover"
        override var posterHeaders: Map<String, String>? = null
        override var id: Int? = null
        override var quality: SearchQuality? = null
    }

    /** A horizontal row. [genre] is set on genre rows. */
    data class Row(val title: String, val items: List<Title>, val genre: String? = null)

    /**
     * page maps each sort to query parameters, and the Cinemeta branch only tells TOP apart from
     * the rest.
     */
    enum class Sort(val label: String) { POPULAR("Popular"), TOP("Top rated"), NEW("Newest") }

    /**
     * The key is a TMDB path plus its params, or a full Cinemeta URL. The value pairs the store
     * time in epoch milliseconds with the list, and an entry counts as fresh for 30 minutes.
     */
    private val memory = HashMap<String, Pair<Long, List<Title>>>()

    /**
     * With TMDB each pair is a numeric id string and a display name. With Cinemeta each pair is
     * the name twice, so page always receives whatever the first element is.
     */
    suspend fun genres(series: Boolean): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        if (fromTmdb) {
            runCatching {
                val type = if (series) "tv" else "movie"
                val json = Metadata.tmdbGet("/genre/$type/list")
                // A missing "genres" array, or a thrown error, ends up as an empty list. ifEmpty
                // then swaps in the Cinemeta names, so the result is never empty.
                val arr = json?.optJSONArray("genres") ?: return@runCatching null
                (0 until arr.length()).map { arr.getJSONObject(it) }
                    .map { it.optInt("id").toString() to it.optString("name") }
            }.getOrNull().orEmpty().ifEmpty { cinemetaGenres(series).map { it to it } }
        } else {
            cinemetaGenres(series).map { it to it }
        }
    }

    /**
     * For series, three TV-only genres are added, giving 22 names instead of 19.
     */
    private fun cinemetaGenres(series: Boolean): List<String> = listOf(
        "Action", "Adventure", "Animation", "Biography", "Comedy", "Crime", "Documentary",
        "Drama", "Family", "Fantasy", "History", "Horror", "Mystery", "Romance", "Sci-Fi",
        "Sport", "Thriller", "War", "Western",
    ) + if (series) listOf("Reality-TV", "Talk-Show", "Game-Show") else emptyList()

    /** Home rows — only rows that returned at least four items are included. */
    suspend fun rows(series: Boolean): List<Row> = withContext(Dispatchers.IO) {
        val type = if (series) "tv" else "movie"
        // This is used as the TMDB region and watch_region. A locale with no country falls back to
        // "US".
        val country = java.util.Locale.getDefault().country.ifBlank { "US" }
        // Each entry pairs a row title with a suspend loader. Nothing is fetched here; the loaders
        // run later inside async.
        val staticRows: List<Pair<String, suspend () -> List<Title>>> = if (fromTmdb) buildList {
            add("Trending this week" to { tmdbList("/trending/$type/week", emptyMap(), series) })
            add("Popular" to { tmdbList("/$type/popular", emptyMap(), series) })
            add("Top rated" to { tmdbList("/$type/top_rated", emptyMap(), series) })
            if (series) {
                add("Airing today" to { tmdbList("/tv/airing_today", emptyMap(), true) })
                add("On TV this week" to { tmdbList("/tv/on_the_air", emptyMap(), true) })
            } else {
                add("In cinemas" to { tmdbList("/movie/now_playing", mapOf("region" to country), false) })
                add("Coming soon" to { tmdbList("/movie/upcoming", mapOf("region" to country), false) })
            }
            // Each provider id becomes one discover row sorted by popularity. That makes 11 TMDB
            // rows for either type: five fixed lists plus six providers.
            for ((name, id) in listOf(
                "Netflix" to "8", "Prime Video" to "9", "Disney+" to "337",
                "Apple TV+" to "350", "Max" to "1899", "Hulu" to "15",
            )) add("On $name" to {
                tmdbList(
                    "/discover/$type",
                    mapOf("with_watch_providers" to id, "watch_region" to country, "sort_by" to "popularity.desc"),
                    series,
                )
            })
        } else listOf(
            "Popular" to { cinemeta(series, "top", null, 0) },
            "Top rated" to { cinemeta(series, "imdbRating", null, 0) },
            "New this year" to { cinemeta(series, "year", java.time.Year.now().value.toString(), 0) },
        )
        // Genre rows: only these genres get a home row, each loaded concurrently with one page call.
        val wantedGenres = if (series) {
            // Entries are matched against the names that genres returned. Names that exist in only
            // one backend's list simply yield no row on the other backend.
            listOf("Action & Adventure", "Comedy", "Crime", "Drama", "Animation", "Sci-Fi & Fantasy", "Mystery", "Documentary", "Reality-TV")
        } else {
            listOf("Action", "Comedy", "Horror", "Science Fiction", "Sci-Fi", "Thriller", "Romance", "Animation", "Family", "Documentary")
        }
        // This can make its own network call, and it runs before any row loader starts.
        val genreRows = genres(series).filter { (_, name) -> name in wantedGenres }

        coroutineScope {
            // runCatching wraps each row, so a failed fetch or parse drops only that row.
            val static = staticRows.map { (title, call) -> async { runCatching { Row(title, call()) }.getOrNull() } }
            // Genre rows go through page with POPULAR on page 1 and keep the id in Row.genre.
            // awaitAll keeps the static rows first, in list order, followed by genre rows.
            val perGenre = genreRows.map { (id, name) ->
                async { runCatching { Row(name, page(series, id, Sort.POPULAR, 1), genre = id) }.getOrNull() }
            }
            (static + perGenre).awaitAll().filterNotNull().filter { it.items.size >= 4 }
        }
    }

    /** One genre/sort results page. Genre ids are whatever [genres] returned — TMDB's ids when
     *  TMDB backs Discover, IMDb/Cinemeta names otherwise. */
    suspend fun page(series: Boolean, genre: String?, sort: Sort, page: Int): List<Title> =
        withContext(Dispatchers.IO) {
            if (fromTmdb) {
                val type = if (series) "tv" else "movie"
                val dateField = if (series) "first_air_date" else "primary_release_date"
                val params = buildMap {
                    if (genre != null) put("with_genres", genre)
                    put("page", page.toString())
                    when (sort) {
                        Sort.POPULAR -> put("sort_by", "popularity.desc")
                        // The 300-vote minimum stops titles with only a few high votes from
                        // leading the top-rated list.
                        Sort.TOP -> { put("sort_by", "vote_average.desc"); put("vote_count.gte", "300") }
                        Sort.NEW -> {
                            put("sort_by", "$dateField.desc")
                            // The date is in ISO yyyy-MM-dd form, which the TMDB date filter
                            // accepts.
                            put("$dateField.lte", java.time.LocalDate.now().toString()) // no future-dated noise
                            put("vote_count.gte", "20")
                        }
                    }
                }
                // All sorts and genres share the discover endpoint, so the cache key differs only
                // by params.
                tmdbList("/discover/$type", params, series)
            } else {
                // Cinemeta pages hold 100 items. Page 3 gives skip 200, and page 1 gives skip 0,
                // which leaves the skip extra out. NEW falls back to the "top" catalog here.
                cinemeta(series, if (sort == Sort.TOP) "imdbRating" else "top", genre, (page - 1) * 100)
            }
        }

    // --- TMDB ------------------------------------------------------------------------------

    private fun tmdbList(path: String, params: Map<String, String>, series: Boolean): List<Title> =
        remembered("tmdb$path$params") {
            // A null response or a missing results array returns an empty list, which remembered
            // does not cache, so the next call tries again.
            val json = Metadata.tmdbGet(path, params) ?: return@remembered emptyList()
            val arr = json.optJSONArray("results") ?: return@remembered emptyList()
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.mapNotNull { o -> parseTmdb(o, series) }
        }

    internal fun parseTmdb(o: JSONObject, series: Boolean): Title? {
        // Movies carry "title" and TV entries carry "name". An entry with neither is skipped.
        val name = o.optString("title").ifBlank { o.optString("name") }.ifBlank { return null }
        // The literal string "null" is treated as missing, the same as a blank path.
        val poster = Metadata.tmdbImage(o.optString("poster_path").takeUnless { it.isBlank() || it == "null" }, "w342")
            ?: return null // no poster → not a card
        // An entry is a series if the caller asked for series or if it is marked as "tv" itself,
        // which matters for lists that mix both types.
        val isSeries = series || o.optString("media_type") == "tv"
        // The year is the first four characters of whichever date is present. A blank or
        // non-numeric value gives null.
        val year = o.optString("release_date").ifBlank { o.optString("first_air_date") }
            .take(4).toIntOrNull()
        val vote = o.optDouble("vote_average", 0.0)
        // A score needs a positive average and at least 10 votes. For example, 7.5 from 9 votes
        // gives no score.
        val score = if (vote > 0 && o.optInt("vote_count") >= 10) Score.from(vote, 10) else null
        // The URL takes the form "discover:tv:<id>" or "discover:movie:<id>". A missing id becomes
        // 0.
        return Title(
            name = name,
            url = "discover:" + (if (isSeries) "tv" else "movie") + ":" + o.optInt("id"),
            type = if (isSeries) TvType.TvSeries else TvType.Movie,
            posterUrl = poster,
            score = score,
            year = year,
            overview = o.optString("overview").takeIf { it.isNotBlank() },
        )
    }

    // --- Cinemeta (fallback) ---------------------------------------------------------------

    private suspend fun cinemeta(series: Boolean, catalog: String, genre: String?, skip: Int): List<Title> {
        val type = if (series) "series" else "movie"
        // Genre spaces are encoded as %20 rather than "+", so "Talk Show" becomes "Talk%20Show".
        val extras = listOfNotNull(
            genre?.let { "genre=" + java.net.URLEncoder.encode(it, "UTF-8").replace("+", "%20") },
            if (skip > 0) "skip=$skip" else null,
        )
        // With no extras the URL ends in "/top.json". With extras it ends in, say,
        // "/top/genre=Horror&skip=100.json".
        val path = "${Metadata.cinemetaBase}/catalog/$type/$catalog" +
            (if (extras.isEmpty()) "" else "/" + extras.joinToString("&")) + ".json"
        // The cache key is the full URL, so each genre, catalog and skip combination is cached on
        // its own.
        synchronized(memory) { memory[path] }?.let { (at, list) ->
            if (System.currentTimeMillis() - at < 30 * 60_000L) return list
        }
        val text = app.get(path, timeout = 20L).text
        val out = parseCinemeta(text, series)
        // Only non-empty results are stored, so an empty catalog is fetched again on the next
        // call.
        if (out.isNotEmpty()) synchronized(memory) { memory[path] = System.currentTimeMillis() to out }
        return out
    }

    internal fun parseCinemeta(text: String, series: Boolean): List<Title> {
        // JSONObject throws when the text is not JSON. rows catches this per row, but page passes
        // it on to its caller.
        val arr = JSONObject(text).optJSONArray("metas") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.mapNotNull { o ->
            val name = o.optString("name").ifBlank { return@mapNotNull null }
            val id = o.optString("id")
            // When no poster is given, an IMDb-style "tt" id gets a metahub poster URL. Any other
            // id leaves the poster null.
            val poster = o.optString("poster").ifBlank {
                if (id.startsWith("tt")) "https://images.metahub.space/poster/medium/$id/img" else ""
            }.takeIf { it.isNotBlank() }
            // Unlike TMDB cards, the URL is "discover:" plus the Cinemeta id, with no type
            // segment.
            Title(
                name = name,
                url = "discover:$id",
                type = if (series) TvType.TvSeries else TvType.Movie,
                posterUrl = poster,
                score = o.optString("imdbRating").toDoubleOrNull()?.let { Score.from(it, 10) },
                year = o.optString("releaseInfo").take(4).toIntOrNull(),
                overview = o.optString("description").takeIf { it.isNotBlank() },
            )
        }
    }

    /**
     * The lock is held only for the read and the write, not while load runs. Two callers that miss
     * at the same time may both load, and the later write wins.
     */
    private fun remembered(key: String, load: () -> List<Title>): List<Title> {
        synchronized(memory) { memory[key] }?.let { (at, list) ->
            if (System.currentTimeMillis() - at < 30 * 60_000L) return list
        }
        val list = load()
        if (list.isNotEmpty()) synchronized(memory) { memory[key] = System.currentTimeMillis() to list }
        return list
    }
}
