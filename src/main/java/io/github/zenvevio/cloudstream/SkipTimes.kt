/*
 * Finds intro, recap and credits times for one episode or movie: forEpisode asks AniSkip first
 * when applies says the title is anime, and TheIntroDB whenever that yields nothing. Both lookups
 * run on Dispatchers.IO and write to one shared cache, with only the map access inside a
 * synchronized block. Their keys cannot collide: TheIntroDB keys start with "introdb:" and AniSkip
 * keys are "malId:episode". Empty results are cached too, so a title with no times is not asked
 * again while the object lives. Every returned list is sorted by start.
 */
package io.github.zenvevio.cloudstream

import android.util.Log
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.LoadResponse.Companion.getAniListId
import com.elvarex.cloudstream3.LoadResponse.Companion.getImdbId
import com.elvarex.cloudstream3.LoadResponse.Companion.getMalId
import com.elvarex.cloudstream3.LoadResponse.Companion.getTMDbId
import com.elvarex.cloudstream3.MovieLoadResponse
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Intro / recap / credits skip times for an episode or movie.
 *
 * Anime is looked up on AniSkip by MyAnimeList id and episode. When that
 * gives nothing, or the title is not anime, TheIntroDB is asked by TMDB or
 * IMDb id, plus season and episode for series. Any failure yields no times.
 */
object SkipTimes {

    /**
     * Start and end are in milliseconds; both parsers keep only segments with end greater than
     * start.
     */
    data class Segment(val kind: Kind, val start: Long, val end: Long)

    /**
     * In the shown code the label is used only in log lines.
     */
    enum class Kind(val label: String) {
        INTRO("Skip intro"),
        RECAP("Skip recap"),
        CREDITS("Skip credits"),
    }

    // Results keyed by show and episode, shared by both sources.
    private val cache = mutableMapOf<String, List<Segment>>()

    /**
     * AnimeMovie is also treated as a movie by introDb.
     */
    private val animeTypes = setOf(TvType.Anime, TvType.OVA, TvType.AnimeMovie)

    /**
     * Whether AniSkip is asked: an anime type, a MyAnimeList or AniList id,
     * a provider that only supports anime types, or an "anime"/"animes" tag.
     */
    fun applies(r: LoadResponse): Boolean {
        if (r.type in animeTypes) return true
        // An anime id means the title is anime.
        if (r.getMalId() != null || r.getAniListId() != null) return true
        // A provider lookup that throws counts as no provider.
        val provider = runCatching { Engine.provider(r.apiName) }.getOrNull()
        val types = provider?.supportedTypes
        // The emptiness guard matters: all() on an empty list is true, so a provider declaring no
        // types would otherwise count as anime-only.
        if (!types.isNullOrEmpty() && types.all { it in animeTypes }) return true
        return r.tags.orEmpty().any { tag ->
            val t = tag.trim()
            // The tag is trimmed and compared ignoring case, so " Anime " matches.
            t.equals("anime", true) || t.equals("animes", true)
        }
    }

    /**
     * All skip times of one episode: AniSkip when [applies], and TheIntroDB
     * whenever that gives nothing.
     */
    suspend fun forEpisode(
        r: LoadResponse, season: Int?, episode: Int?, durationMs: Long,
    ): List<Segment> {
        val fromAniSkip = if (applies(r)) aniSkip(r, episode, durationMs) else emptyList()
        // TheIntroDB is also asked when AniSkip found a MyAnimeList id but returned no times.
        return fromAniSkip.ifEmpty { introDb(r, season, episode, durationMs) }
    }

    /**
     * AniSkip base URL, overridable through the `cs.aniskip` system property.
     */
    private fun base(): String =
        System.getProperty("cs.aniskip") ?: "https://api.aniskip.com"

    // TheIntroDB base URL, overridable through the `cs.introdb` system property.
    private fun introBase(): String =
        System.getProperty("cs.introdb") ?: "https://api.theintrodb.org/v4"

    /**
     * Skip times from TheIntroDB by TMDB or IMDb id, plus season and episode
     * for series (movies send neither). Empty on any failure.
     */
    private suspend fun introDb(
        r: LoadResponse, season: Int?, episode: Int?, durationMs: Long,
    ): List<Segment> = withContext(Dispatchers.IO) {
        val isMovie = r is MovieLoadResponse || r.type == TvType.Movie ||
            r.type == TvType.AnimeMovie
        // A series without an episode number cannot be queried.
        if (!isMovie && episode == null) return@withContext emptyList()
        var tmdbId = r.getTMDbId()?.toIntOrNull()
        // An IMDb id is kept only if it starts with "tt".
        var imdbId = r.getImdbId()?.takeIf { it.startsWith("tt") }
        if (tmdbId == null && imdbId == null) {
            // Neither id on the page: ask the metadata lookup for them.
            val info = runCatching { Metadata.details(r) }.getOrNull()
            tmdbId = info?.tmdbId
            imdbId = info?.imdbId
        }
        // TMDB wins when both ids exist.
        val show = when {
            tmdbId != null -> "tmdb_id=$tmdbId"
            imdbId != null -> "imdb_id=$imdbId"
            else -> { Log.i("skip", "${r.name}: no TMDB or IMDb id, no skip times"); return@withContext emptyList() }
        }
        // For example, tmdb_id=1399, season null and episode 3 give "introdb:tmdb_id=1399:1:3";
        // movie keys end at the trailing colon.
        val key = if (isMovie) "introdb:$show:" else "introdb:$show:${season ?: 1}:$episode"
        // The lock is not held during the request, so two calls for one key may both fetch, and
        // the last one stored wins.
        synchronized(cache) { cache[key] }?.let { return@withContext it }
        val query = buildString {
            append(introBase()).append("/media?").append(show)
            if (!isMovie) append("&season=").append(season ?: 1).append("&episode=").append(episode)
            // An unknown (zero or negative) duration is left out of the query.
            if (durationMs > 0) append("&duration_ms=").append(durationMs)
        }
        // Any network or parse error becomes an empty list, which is cached below like a real
        // answer.
        val result = runCatching {
            val text = app.get(query, headers = mapOf("Accept" to "application/json"), timeout = 10L).text
            parseIntroDb(text, durationMs)
        }.getOrDefault(emptyList())
        val label = if (isMovie) "" else "S${season ?: 1}E$episode"
        Log.i("skip", "${r.name} ($show) $label: ${result.ifEmpty { "no skip times on TheIntroDB yet" }.let {
            if (it is String) it else result.joinToString { s -> "${s.kind.label} ${s.start / 1000}-${s.end / 1000}s" }
        }}")
        synchronized(cache) { cache[key] = result }
        result
    }

    /** Parses a TheIntroDB answer into segments sorted by start. */
    internal fun parseIntroDb(text: String, durationMs: Long): List<Segment> {
        // Malformed JSON throws here; introDb catches it.
        val json = JSONObject(text)
        val out = mutableListOf<Segment>()
        for ((key, kind) in listOf("intro" to Kind.INTRO, "recap" to Kind.RECAP, "credits" to Kind.CREDITS)) {
            val array = json.optJSONArray(key) ?: continue
            // Array items that are not objects are skipped.
            for (entry in (0 until array.length()).mapNotNull { array.optJSONObject(it) }) {
                // A missing bound is open: a missing start counts from zero,
                // a missing end runs to the file's length.
                val start = if (entry.isNull("start_ms")) 0L else entry.optLong("start_ms", -1L)
                // For example, start_ms 90000 with a null end_ms and a 1440000 ms duration gives
                // 90000–1440000. If the duration is 0, the end becomes 0 and the entry is dropped
                // below. A non-numeric value reads as -1 and is dropped too.
                val end = if (entry.isNull("end_ms")) durationMs else entry.optLong("end_ms", -1L)
                if (start < 0 || end <= start) continue
                out += Segment(kind, start, end)
            }
        }
        // Kinds are mixed together in one list ordered by start.
        return out.sortedBy { it.start }
    }

    /**
     * Resolves a MyAnimeList id, asks AniSkip for that episode and maps its skip types onto Kind.
     * Results are cached under the id and episode only, without the season.
     */
    private suspend fun aniSkip(
        r: LoadResponse, episode: Int?, durationMs: Long,
    ): List<Segment> = withContext(Dispatchers.IO) {
        // MyAnimeList id from the page, else from its AniList id, else from
        // an AniList search for the cleaned title.
        val malId = r.getMalId()?.toIntOrNull()
            ?: r.getAniListId()?.toIntOrNull()?.let { anilist ->
                runCatching { Metadata.anilistMalId(anilist) }.getOrNull()
            }
            ?: runCatching {
                // optInt gives 0 when idMal is missing, so the takeIf turns that into no id.
                Metadata.anilistMedia(Metadata.cleanTitle(r.name).first)?.optInt("idMal")
            }.getOrNull()?.takeIf { it > 0 }
        if (malId == null) { Log.i("skip", "${r.name}: no MyAnimeList id found, no skip times"); return@withContext emptyList() }
        // A missing episode number is treated as episode 1.
        val ep = episode ?: 1
        val key = "$malId:$ep"
        synchronized(cache) { cache[key] }?.let { return@withContext it }
        // AniSkip wants the episode length in seconds.
        val durationSec = if (durationMs > 0) durationMs / 1000 else 0L
        val query = buildString {
            append(base()).append("/v2/skip-times/").append(malId).append("/").append(ep)
            // The mixed opening and ending types fold into INTRO and CREDITS below.
            append("?types=op&types=ed&types=mixed-op&types=mixed-ed&types=recap")
            append("&episodeLength=").append(durationSec)
        }
        val result = runCatching {
            val text = app.get(query, timeout = 10L).text
            val array = JSONObject(text).optJSONArray("results") ?: return@runCatching emptyList()
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }.mapNotNull { o ->
                val kind = when (o.optString("skipType")) {
                    "ed", "mixed-ed" -> Kind.CREDITS
                    "op", "mixed-op" -> Kind.INTRO
                    "recap" -> Kind.RECAP
                    else -> return@mapNotNull null
                }
                // Results without an interval are dropped.
                val interval = o.optJSONObject("interval") ?: return@mapNotNull null
                // Seconds become whole milliseconds by truncation: 89.5 becomes 89500. A missing
                // time reads as NaN, which converts to 0.
                Segment(kind, (interval.optDouble("startTime") * 1000).toLong(),
                    (interval.optDouble("endTime") * 1000).toLong())
            }.filter { it.end > it.start }.sortedBy { it.start }
        }.getOrDefault(emptyList())
        Log.i("skip", "${r.name} (MAL $malId) episode $ep: ${result.ifEmpty { "no skip times on AniSkip yet" }.let {
            if (it is String) it else result.joinToString { s -> "${s.kind.label} ${s.start / 1000}-${s.end / 1000}s" }
        }}")
        // Empty results are cached as well, so an unanswered episode is not asked again.
        synchronized(cache) { cache[key] = result }
        result
    }
}
