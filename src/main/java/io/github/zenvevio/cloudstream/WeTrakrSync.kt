package io.github.zenvevio.cloudstream

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.LoadResponse.Companion.getImdbId
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.TvType
import java.net.URLEncoder
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Local mirror of the WeTrakr account's watched movies and episodes. Titles found in the mirror
 * are marked watched locally.
 */
object WeTrakrSync {

    /** Compose-observable revision counter. */
    var version by mutableIntStateOf(0)
        internal set

    private val prefs: SharedPreferences get() = App.context.getSharedPreferences(Profiles.file("wetrakr_sync"), Context.MODE_PRIVATE)
    @Volatile private var movies: MutableSet<String>? = null
    @Volatile private var episodes: MutableSet<String>? = null // "<id>:<season>:<episode>"
    @Volatile private var shows: MutableSet<String>? = null // series id keys with any tracked episode
    @Volatile var lastError: String? = null
        private set
    private val lock = Mutex()

    init { Library.onChange { changed() } }

    private fun loadSet(k: String) = prefs.getStringSet(k, emptySet())!!.toMutableSet()
    @Synchronized internal fun movies() = movies ?: loadSet("movies").also { movies = it }
    @Synchronized internal fun episodes() = episodes ?: loadSet("episodes").also { episodes = it }
    // Derived from the episode keys when no shows set was stored.
    @Synchronized private fun shows() = shows ?: loadSet("shows").ifEmpty { episodes().mapTo(HashSet()) { it.substringBefore(':') } }.also { shows = it }

    /** Candidate id keys for a title: its TMDB id and, when it looks valid, its IMDb id.
     *  Every match below is OR-ed across these keys. */
    internal fun keys(tmdb: Int?, imdb: String?): List<String> = listOfNotNull(
        tmdb?.toString(),
        imdb?.takeIf { it.startsWith("tt") },
    )

    fun movieWatched(tmdb: Int?, imdb: String?): Boolean = keys(tmdb, imdb).any { it in movies() }
    fun episodeWatched(tmdb: Int?, imdb: String?, season: Int, episode: Int): Boolean =
        keys(tmdb, imdb).any { "$it:$season:$episode" in episodes() }

    /** Pulls the account's watched feed on the IO dispatcher. */
    suspend fun pull(force: Boolean = false, full: Boolean = false): Summary = withContext(Dispatchers.IO) { pullWork(force, full) }

    @Volatile private var lastPull = 0L

    /** Adds the account's watched feed (what came since the last pull, all of it when [full]) to the mirror and the
     *  recent maps. Unforced pulls within a minute of the last one only count the mirror. */
    private suspend fun pullWork(force: Boolean, full: Boolean): Summary = lock.withLock {
        if (!force && System.currentTimeMillis() - lastPull < 60_000L) return@withLock Summary(movies().size, episodes().size)
        val since = prefs.getString("since", null)?.takeIf { !full }
        val res = try {
            WeTrakr.getAuthed("/sync/tracking" + (since?.let { "?since=" + URLEncoder.encode(it, "UTF-8") } ?: ""))
        } catch (e: Exception) { lastError = "Couldn't reach WeTrakr: ${e.message}"; throw e }
        lastPull = System.currentTimeMillis(); lastError = null
        val recentMovies = recent("recent_movies"); val recentShows = recent("recent_shows")
        var latest = since.orEmpty()
        var episodeCount = 0
        val films = res.optJSONArray("movies") ?: JSONArray()
        for (i in 0 until films.length()) {
            val m = films.getJSONObject(i); val at = m.optString("watched_at")
            remember(m.idsTmdb("ids"), m.idsImdb("ids"), true, emptyList())
            noteRecent(recentMovies, m.idsImdb("ids"), m.idsTmdb("ids"), at, m.optString("title"), null, null)
            if (at > latest) latest = at
        }
        val shows = res.optJSONArray("shows") ?: JSONArray()
        for (i in 0 until shows.length()) {
            val sh = shows.getJSONObject(i); val tmdb = sh.idsTmdb("ids"); val imdb = sh.idsImdb("ids")
            val eps = ArrayList<Pair<Int, Int>>()
            val seasons = sh.optJSONArray("seasons") ?: JSONArray()
            for (j in 0 until seasons.length()) {
                val season = seasons.getJSONObject(j); val list = season.optJSONArray("episodes") ?: continue
                for (k in 0 until list.length()) {
                    val ep = list.getJSONObject(k); val at = ep.optString("watched_at")
                    eps.add(season.optInt("number") to ep.optInt("number"))
                    noteRecent(recentShows, imdb, tmdb, at, sh.optString("title"), season.optInt("number"), ep.optInt("number"))
                    if (at > latest) latest = at
                }
            }
            remember(tmdb, imdb, false, eps)
            episodeCount += eps.size
        }
        prefs.edit().putString("recent_movies", recentMovies.toString()).putString("recent_shows", recentShows.toString())
            .putString("since", latest).apply()
        changed()
        Summary(films.length(), episodeCount)
    }

    /** JSON map stored under [name], empty if absent or unreadable. */
    internal fun recent(name: String): JSONObject =
        runCatching { JSONObject(prefs.getString(name, null) ?: "{}") }.getOrDefault(JSONObject())

    /** Records a watch in [into] under the title's id key (imdb, else tmdb), keeping the most recent entry. */
    internal fun noteRecent(into: JSONObject, imdb: String?, tmdb: Int?, at: String, title: String?, s: Int?, e: Int?) {
        val k = imdb ?: tmdb?.toString() ?: return
        val old = into.optJSONObject(k)
        // Only replace an older entry, or one at the same instant with an earlier episode.
        if (old != null) {
            val ots = old.optString("at")
            if (at <= ots && !(at == ots && s != null && e != null &&
                    (s > old.optInt("s") || (s == old.optInt("s") && e > old.optInt("n"))))) return
        }
        val o = JSONObject().put("at", at).put("imdb", imdb ?: "").put("tmdb", tmdb ?: 0)
            .put("title", title?.takeIf { it.isNotBlank() } ?: old?.optString("title").orEmpty())
        if (s != null && e != null) o.put("s", s).put("n", e) // last-watched episode (shows)
        into.put(k, o)
    }

    // Null-safe id readers for a nested ids object.
    private fun JSONObject.idsTmdb(k: String) = optJSONObject(k)?.optInt("tmdb", 0)?.takeIf { it > 0 }
    private fun JSONObject.idsImdb(k: String) = optJSONObject(k)?.optString("imdb")?.takeIf { it.startsWith("tt") }

    /** Marks any of r's playables present in the mirror as watched. Returns the count. */
    suspend fun apply(apiName: String, r: LoadResponse, playables: List<Playable>): Int {
        if (WeTrakr.available && WeTrakr.connected) pull()
        val info = runCatching { Metadata.details(r) }.getOrNull()
        val tmdb = info?.tmdbId
        val imdb = info?.imdbId ?: runCatching { getImdbIdSafe(r) }.getOrNull()
        if (tmdb == null && imdb == null) return 0
        noteOffered(tmdb, imdb, playables)
        if (movies().isEmpty() && episodes().isEmpty()) return 0

        val isMovie = r.type == TvType.Movie || r.type == TvType.AnimeMovie || playables.all { it.episode == null }
        var added = 0
        val toMark = ArrayList<Playable>()
        for (p in playables) {
            if (Library.isWatched(apiName, p.data)) continue
            val hit = if (isMovie) movieWatched(tmdb, imdb)
                      else if (p.episode != null) episodeWatched(tmdb, imdb, p.season ?: 1, p.episode)
                      else false
            if (hit) {
                toMark.add(p)
                added++
            }
        }
        // The marks are applied on the main thread.
        if (toMark.isNotEmpty()) withContext(Dispatchers.Main) {
            Library.pauseRecompute()
            try {
                for (p in toMark) {
                    Library.setWatched(apiName, p.data, true)
                }
            } finally { Library.pauseResume() }
        }
        return added
    }

    internal fun save() = synchronized(this) {
        prefs.edit().putStringSet("movies", movies().toSet()).putStringSet("episodes", episodes().toSet())
            .putStringSet("shows", shows().toSet()).apply()
    }

    /** Title's TMDB and IMDb ids, or null if neither is known. */
    internal suspend fun idsOf(r: LoadResponse): Pair<Int?, String?>? {
        val info = runCatching { Metadata.details(r) }.getOrNull()
        val tmdb = info?.tmdbId; val imdb = info?.imdbId ?: getImdbIdSafe(r)
        return if (tmdb == null && imdb == null) null else tmdb to imdb
    }

    internal fun remember(tmdb: Int?, imdb: String?, isMovie: Boolean, eps: List<Pair<Int, Int>>) = synchronized(this) {
        val ks = keys(tmdb, imdb) // index under every id key
        if (isMovie) ks.forEach { movies().add(it) }
        else for ((s, e) in eps) for (k in ks) { episodes().add("$k:$s:$e"); shows().add(k) }
        save()
    }

    /** Handles a finished movie or episode in the background. */
    fun finished(r: LoadResponse, season: Int?, episode: Int?) {
        App.scope.launch(Dispatchers.IO) { finishedWork(r, season, episode) }
    }

    /** Pushes this title's [playables] to the account in the background. */
    fun push(r: LoadResponse, playables: List<Playable>) {
        if (playables.isEmpty()) return
        App.scope.launch(Dispatchers.IO) { pushWork(r, playables) }
    }

    /** Removes these [playables] from the account in the background. */
    fun unmark(r: LoadResponse, playables: List<Playable>) {
        App.scope.launch(Dispatchers.IO) { unmarkWork(r, playables) }
    }

    fun start() {
        App.scope.launch(Dispatchers.IO) { startWork() }
    }

    fun forget() {
        // Drop the mirror and everything stored for it.
        movies = null; episodes = null; shows = null
        prefs.edit().clear().apply()
        changed()
    }

    private fun changed() { App.scope.launch(Dispatchers.Main) { version++ } }

    /** Result-card stamp: local progress first, then the synced mirror and the show's aired episodes. */
    enum class Stamp(val label: String, val big: Boolean) { WATCHED("Watched", true), CONTINUE("Continue", false), NEW_EPISODES("New episodes", false) }
    data class Summary(val films: Int, val episodes: Int)

    suspend fun stamp(item: SearchResponse): Stamp? {
        val movie = when (item.type) {
            TvType.Movie, TvType.AnimeMovie, TvType.Torrent -> true
            TvType.TvSeries, TvType.Anime, TvType.Cartoon, TvType.AsianDrama, TvType.OVA -> false
            else -> null
        }
        val localStarted = Library.titleFinished(item.apiName, item.url) // null = not started
        val local = if (localStarted == null) null else if (movie ?: localStarted) Stamp.WATCHED else Stamp.CONTINUE
        if (local == Stamp.WATCHED || movies().isEmpty() && shows().isEmpty()) return local
        val t = Metadata.posterIds(item) ?: return local
        val (tmdb, imdb, main) = t
        val ks = keys(tmdb, imdb)
        val isMovie = main ?: movie
        if (isMovie != false && ks.any { it in movies() }) return Stamp.WATCHED
        if (isMovie == true) return local
        if (ks.none { it in shows() }) return local
        val watched = HashSet<Pair<Int, Int>>()
        // Read under the lock that remember() adds under, as a pull may add episodes meanwhile.
        synchronized(this) {
            for (key in episodes()) {
                val parts = key.split(':')
                if (parts.size == 3 && parts[0] in ks) {
                    val s = parts[1].toIntOrNull() ?: continue
                    val e = parts[2].toIntOrNull() ?: continue
                    if (s > 0) watched.add(s to e)
                }
            }
        }
        if (watched.isEmpty()) return local
        val id = tmdb ?: imdb?.let { Metadata.tmdbForImdb(it) } ?: return Stamp.CONTINUE
        val aired = Metadata.aired(id) ?: return Stamp.CONTINUE
        return seriesStamp(watched, withOffered(aired, offered(ks)))
    }

    /** Stores the latest episode offered for this title under each of its id keys. */
    private fun noteOffered(tmdb: Int?, imdb: String?, playables: List<Playable>) {
        val last = playables.filter { it.episode != null && (it.season ?: 1) > 0 }
            .maxWithOrNull(compareBy<Playable>({ it.season ?: 1 }, { it.episode!! })) ?: return
        val v = "${last.season ?: 1}:${last.episode}"
        val o = runCatching { JSONObject(prefs.getString("offered", null) ?: "{}") }.getOrDefault(JSONObject())
        val ks = keys(tmdb, imdb)
        if (ks.all { o.optString(it) == v }) return
        for (k in ks) o.put(k, v)
        prefs.edit().putString("offered", o.toString()).apply()
    }

    private fun offered(k: List<String>): Pair<Int, Int>? {
        val o = runCatching { JSONObject(prefs.getString("offered", null) ?: "{}") }.getOrNull() ?: return null
        val parts = k.firstNotNullOfOrNull { key -> o.optString(key).split(':').takeIf { it.size == 2 } } ?: return null
        val s = parts[0].toIntOrNull() ?: return null
        val e = parts[1].toIntOrNull() ?: return null
        return s to e
    }

    /** Extends [a] with an offered episode that lies beyond its last aired one. */
    internal fun withOffered(a: Metadata.Aired, offered: Pair<Int, Int>?): Metadata.Aired {
        val (s, e) = offered ?: return a
        if (s < a.lastSeason || (s == a.lastSeason && e <= a.lastEpisode)) return a
        return a.copy(seasons = a.seasons + (s to maxOf(a.seasons[s] ?: 0, e)), lastSeason = s, lastEpisode = e)
    }

    internal fun seriesStamp(watched: Set<Pair<Int, Int>>, a: Metadata.Aired, today: LocalDate = LocalDate.now()): Stamp {
        val aired = (1..a.lastSeason).flatMap { s ->
            val n = if (s == a.lastSeason) a.lastEpisode else a.seasons[s] ?: 0
            (1..n).map { s to it }
        }
        val missing = aired.filter { it !in watched }
        if (missing.isEmpty()) return Stamp.WATCHED
        val last = watched.maxWithOrNull(compareBy<Pair<Int, Int>>({ it.first }, { it.second })) ?: return Stamp.CONTINUE
        // New episodes: everything missing comes after the last watched one, in the last season, recently aired.
        val allAfter = missing.all { it.first > last.first || it.first == last.first && it.second > last.second }
        val recent = a.lastAirDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?.isAfter(today.minusDays(120)) == true
        val inLastSeason = missing.all { it.first == a.lastSeason }
        val freshSeason = a.lastSeason > 1 && watched.none { it.first == a.lastSeason }
        return if (allAfter && recent && inLastSeason && (missing.size <= 3 || freshSeason)) Stamp.NEW_EPISODES else Stamp.CONTINUE
    }

    private fun getImdbIdSafe(r: LoadResponse): String? = try {
        val v = r.getImdbId(); if (v != null && v.startsWith("tt")) v else null
    } catch (e: Throwable) { null }
}
