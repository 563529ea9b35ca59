/*
 * Builds a home screen from the user's own sync history and nothing else. getMainPage gets show
 * records from Shows.load, which pulls from sync only when the stored show map is empty. It then
 * resolves each entry to an imdb id, fetches the Cinemeta series meta for all of them in parallel,
 * and uses nextEpisode to find the next aired episode after the stored position. The show rows
 * split that one list by whether a next episode exists and whether the last watch was recent,
 * while the movie row reads the sync movie map directly. The only shared state is the timestamped
 * row cache in Shows.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.HomePageResponse
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.MainPageData
import com.elvarex.cloudstream3.MainPageRequest
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import com.elvarex.cloudstream3.newHomePageResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Homepage built only from the user's WeTrakr sync history. Rows: Up next / Haven't finished /
 * Up to date (show state from Cinemeta episode lists) and Recently watched movies. [search]
 * returns nothing and [load] returns null.
 *
 * The show rows are cached for about 10 minutes so repeated home-screen calls don't redo the
 * Cinemeta roundtrip for every show.
 */
class WeTrakrApi : MainAPI() {
    override var name = "WeTrakr"
    override var mainUrl = "https://wetrakr.com"
    override var lang = "en"
    override val hasMainPage = true
    override val supportedTypes = setOf(TvType.Movie, TvType.TvSeries)

    override val mainPage = listOf(
        MainPageData("Up next", "upnext"),
        MainPageData("Haven't finished", "watching"),
        MainPageData("Up to date", "uptodate"),
        MainPageData("Recently watched movies", "movies"),
    )

    override suspend fun getMainPage(page: Int, request: MainPageRequest): HomePageResponse {
        // Every row fits in one page, so later pages come back empty with hasNext false and paging
        // stops.
        if (page > 1) return newHomePageResponse(request, emptyList(), false)
        val shows = Shows.load()
        // All three show rows filter the same list: upnext and watching both need a next episode
        // and differ only in recent, so each show lands in exactly one show row. Any unrecognised
        // key falls through to the movie row.
        return when (request.data) {
            "upnext" -> newHomePageResponse(request, shows.filter { it.next != null && it.recent }
                .map { ListSources.title(it.name, it.imdb, true,
                    label = "S${it.next!!.first} E${it.next.second}", poster = it.poster) }, false)
            "watching" -> newHomePageResponse(request, shows.filter { it.next != null && !it.recent }
                .map { ListSources.title(it.name, it.imdb, true,
                    label = "S${it.next!!.first} E${it.next.second}", poster = it.poster) }, false)
            "uptodate" -> newHomePageResponse(request, shows.filter { it.next == null }
                .map { ListSources.title(it.name, it.imdb, true, poster = it.poster) }, false)
            else -> {
                // Recently watched movies from sync (imdb-keyed) — the user's own history.
                val map = WeTrakrSync.recent("recent_movies")
                // Sorting on the "at" string is lexicographic. The newest 30 are taken before the
                // tt filter runs, so the row can hold fewer than 30 items.
                val movies = map.keys().asSequence().map { map.getJSONObject(it) }
                    .sortedByDescending { it.optString("at") }.take(30)
                    .mapNotNull {
                        val id = it.optString("imdb")
                        // Entries without a tt-prefixed imdb id are dropped, and a blank title
                        // falls back to the id.
                        if (!id.startsWith("tt")) null
                        else ListSources.title(it.optString("title").ifBlank { id }, id, series = false)
                    }.toList()
                newHomePageResponse(request, movies, false)
            }
        }
    }

    override suspend fun search(query: String): List<SearchResponse> = emptyList()
    override suspend fun load(url: String): LoadResponse? = null

    /** Per-show record for the rows: normalized imdb id + meta + tracking position/freshness. */
    private object Shows {
        /**
         * next is the (season, episode) of the next aired episode, or null when caught up. recent
         * is true when the last watch is within thirty days.
         */
        data class Show(val name: String, val imdb: String, val poster: String?,
                        val next: Pair<Int, Int>?, val recent: Boolean)

        // The show rows are computed from network (N × Cinemeta) — cache them briefly so rapid
        // home re-entries stay off the wire, but one 10-minute-old call can't pin stale rows
        // until next process start.
        private var cache: Pair<Long, List<Show>>? = null

        suspend fun load(): List<Show> = withContext(Dispatchers.IO) {
            // A cache younger than ten minutes is returned as is: rows cached at minute 0 are
            // reused until minute 10.
            cache?.let { (at, rows) -> if (System.currentTimeMillis() - at < 10 * 60_000L) return@withContext rows }
            // A pull is tried only when the local show map is empty. Its failure is swallowed, so
            // the page still builds from whatever is stored.
            if (WeTrakrSync.recent("recent_shows").length() == 0) {
                runCatching { WeTrakrSync.pull(true, full = true) }
            }
            val map = WeTrakrSync.recent("recent_shows")
            val entries = map.keys().asSequence().map { map.getJSONObject(it) }.toList()
                .sortedByDescending { it.optString("at") }.take(40)
            // Cinemeta state per show in parallel; a show that fails is skipped.
            val shows = coroutineScope {
                // runCatching turns any exception for one show into null, so a single failure
                // cannot cancel the whole coroutineScope.
                entries.map { r -> async { runCatching { show(r) }.getOrNull() } }.awaitAll().filterNotNull()
            }
            // Empty results are not cached, so the next call retries rather than holding empty
            // rows for ten minutes.
            if (shows.isNotEmpty()) cache = System.currentTimeMillis() to shows
            shows
        }

        private suspend fun show(r: org.json.JSONObject): Show? {
            // The id comes from the record, or else from TMDB external ids when a positive tmdb id
            // exists and Metadata.hasTmdb is set. With neither, the show is skipped.
            val imdb = r.optString("imdb").takeIf { it.startsWith("tt") }
                ?: r.optInt("tmdb").takeIf { it > 0 && Metadata.hasTmdb }
                    ?.let { Metadata.tmdbGet("/tv/$it/external_ids")?.optString("imdb_id") }
                    ?.takeIf { it.startsWith("tt") }
                ?: return null
            val meta = org.json.JSONObject(app.get("${Metadata.cinemetaBase}/meta/series/$imdb.json", timeout = 20L).text)
                .optJSONObject("meta") ?: return null
            // now is an ISO-8601 instant string, and released dates are compared against it as
            // text.
            val now = java.time.Instant.now().toString()
            val next = nextEpisode(meta, r.optInt("s"), r.optInt("n"), now)
            val at = r.optString("at")
            // A blank timestamp counts as recent. Otherwise an "at" sorting at or after the
            // instant thirty days back counts as recent.
            val recent = at.isBlank() ||
                at >= java.time.Instant.now().minus(java.time.Duration.ofDays(30)).toString()
            return Show(meta.optString("name").ifBlank { r.optString("title") }.ifBlank { imdb },
                imdb, meta.optString("poster").takeIf { it.isNotBlank() }, next, recent)
        }
    }

    companion object {
        /** Earliest released, aired episode strictly after (s, n) — null if caught up. */
        internal fun nextEpisode(meta: org.json.JSONObject, s: Int, n: Int, now: String): Pair<Int, Int>? {
            // Without a videos array the show has no next episode and goes to Up to date.
            val arr = meta.optJSONArray("videos") ?: return null
            // The episode number falls back to "number". Season 0 and unreleased or undated
            // episodes are excluded. Example: with position s=2, n=5 and released S2E6 and S3E1,
            // the minimum is 2 to 6.
            return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                .map { Triple(it.optInt("season"), it.optInt("episode", it.optInt("number")), it.optString("released")) }
                .filter { (sv, ev, released) ->
                    sv > 0 && ev > 0 && released.isNotBlank() && released <= now && (sv > s || (sv == s && ev > n))
                }
                .minWithOrNull(compareBy({ it.first }, { it.second }))
                ?.let { it.first to it.second }
        }
    }
}
