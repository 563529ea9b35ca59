/*
 * Scans the device's MediaStore video table, sorts the files into movie and series titles, and
 * fetches TMDB metadata for a title on request, caching JSON and images under app storage. scan()
 * reads cursor rows into Video values and hands them to group(), which uses filename patterns and
 * folder names to find season and episode numbers, then publishes the result in titles and
 * scanned. info() takes a per-title Mutex and returns the cached JSON file if it exists; otherwise
 * it searches TMDB, fetches details, seasons and images, and writes the cache. read() turns that
 * JSON into Info, and card() wraps a Title as a SearchResponse.
 */
package io.github.zenvevio.cloudstream

import android.content.ContentUris
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Process
import android.provider.MediaStore
import com.elvarex.cloudstream3.Score
import com.elvarex.cloudstream3.SearchQuality
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline library: scans device video files (MediaStore) and groups them
 * into titles. TMDB metadata is fetched lazily per title and cached on disk.
 */
object LocalLibrary {

    /**
     * One MediaStore row: uri is built from _ID, folder is the DATA path without its file name (""
     * when DATA is absent), and added comes from DATE_ADDED.
     */
    data class Video(
        val uri: String,        // local content uri
        val name: String,
        val folder: String,     // parent path
        val durationMs: Long,
        val size: Long,
        val added: Long,        // ms since epoch
    )

    data class Episode(val video: Video, val season: Int, val episode: Int)

    /**
     * key is "show:" plus the normalized series name, or "movie:" plus the last uri segment; year
     * is set only for movies.
     */
    data class Title(
        val key: String,
        val name: String,
        val year: Int?,
        val series: Boolean,
        val episodes: List<Episode>,   // sorted, deduped; empty for movies
        val movie: Video?,             // null for series
        val added: Long,               // newest file time
    )

    data class Info(
        val tmdbId: Int,
        val name: String?,
        val plot: String?,
        val year: Int?,
        val genres: List<String>,
        val rating: Double?,
        val poster: String?,           // local file uri preferred
        val backdrop: String?,
        val episodes: Map<String, JSONObject>, // "season|episode" -> {name, plot, still}
    )

    /** Only on 64-bit devices that are not TVs. */
    val available: Boolean get() = !App.isTv() && Process.is64Bit()

    @Volatile
    var titles: List<Title> = emptyList()
        private set
    @Volatile
    var scanned: Boolean = false
        private set

    private val prefs: SharedPreferences by lazy {
        App.context.getSharedPreferences("local_library", Context.MODE_PRIVATE)
    }
    private val metaDir: File by lazy {
        File(App.context.filesDir, "local_library").apply { mkdirs() }
    }

    // ----------------------------- scan -----------------------------

    suspend fun scan(): List<Title> = withContext(Dispatchers.IO) {
        val videos = ArrayList<Video>()

        val proj = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DATE_ADDED,
        )

        // Any exception from the query or cursor is swallowed, and grouping proceeds with whatever
        // rows were added so far, possibly none.
        runCatching {
            App.context.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, null
            )?.use { c ->
                val idC = c.getColumnIndexOrThrow(proj[0])
                // _ID and DISPLAY_NAME are required and throw if missing; the other columns may be
                // absent (-1) and fall back to 0 or "".
                val nameC = c.getColumnIndexOrThrow(proj[1])
                val dataC = c.getColumnIndex(proj[2])
                val durC = c.getColumnIndex(proj[3])
                val sizeC = c.getColumnIndex(proj[4])
                val dateC = c.getColumnIndex(proj[5])
                while (c.moveToNext()) {
                    // Example: 120000 ms is skipped, 0 (unknown) is kept, 180000 is kept.
                    val duration = if (durC >= 0) c.getLong(durC) else 0L
                    // Skip clips under 3 minutes, but keep unknown duration (<=0)
                    if (duration in 1..179_999) continue
                    val path = (if (dataC >= 0) c.getString(dataC) else null) ?: ""
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(idC)
                    ).toString()
                    val display = c.getString(nameC) ?: ""
                    videos.add(
                        Video(
                            uri = uri,
                            name = display,
                            folder = path.substringBeforeLast('/', ""),
                            durationMs = duration,
                            size = if (sizeC >= 0) c.getLong(sizeC) else 0L,
                            added = (if (dateC >= 0) c.getLong(dateC) else 0L) * 1000,
                        )
                    )
                }
            }
        }

        // titles and scanned are set together only after grouping finishes.
        val grouped = group(videos).also {
            titles = it
            scanned = true
        }
        grouped
    }

    /**
     * Matches markers like "S01E02" or "s1.e3"; nxn matches "1x02".
     */
    private val sxe = Regex("(?i)\\bs(\\d{1,2})[ ._-]*e(\\d{1,3})")
    private val nxn = Regex("\\b(\\d{1,2})x(\\d{1,3})\\b")
    /**
     * Matches "E05", "Ep 5", "Episode 05", or a number at the very start of the name; it is used
     * only inside a season folder.
     */
    private val epOnly = Regex("(?i)(?:\\b(?:e|ep|episode)[ ._-]*|^)(\\d{1,3})\\b")
    private val seasonDir = Regex("(?i)^(?:season|s)[ ._-]*(\\d{1,2})$")
    /**
     * Removes everything from the first quality, source or language tag to the end of the string.
     */
    private val junk = Regex(
        "(?i)\\b(2160p|1080p|720p|480p|4k|uhd|hdr|web[- .]?dl|webrip|bluray|brrip|hdrip|" +
            "dvdrip|x264|x265|h\\.?264|h\\.?265|hevc|aac|ddp?5\\.?1|atmos|10bit|proper|repack|" +
            "extended|yts|rarbg|esub|dual audio|hindi|english)\\b.*$"
    )

    /**
     * Example: "The.Show.2019.1080p.WEB-DL.mkv" loses ".mkv", becomes "The Show 2019 1080p
     * WEB-DL", junk cuts "1080p WEB-DL", and the trim gives "The Show 2019". Bracketed text is
     * removed after dots become spaces.
     */
    internal fun clean(raw: String): String {
        var base = raw.substringBeforeLast('.')
        base = base.replace(Regex("[._]+"), " ")
        base = base.replace(Regex("\\[[^\\]]*\\]"), " ")
        base = junk.replace(base, "")
        base = base.replace(Regex("\\s+"), " ")
        return base.trim(' ', '-', '(', '[')
    }

    /**
     * Returns the first standalone year from 1900 to 2099, e.g. 1995 from "Heat (1995)".
     */
    internal fun yearOf(s: String): Int? = Regex("\\b(19|20)\\d{2}\\b").find(s)
        ?.value?.toIntOrNull()

    internal fun group(videos: List<Video>): List<Title> {
        val seriesEps = LinkedHashMap<String, MutableList<Episode>>()
        val seriesName = LinkedHashMap<String, String>()
        val movies = ArrayList<Video>()

        for (v in videos) {
            // Underscore is a word character, so replacing it lets \b match before markers in
            // names like "Show_S01E02".
            val name = v.name.replace(Regex("[._]+"), " ")
            val parts = v.folder.split('/').filter { it.isNotBlank() }
            val dir = parts.lastOrNull() ?: ""
            val sd = seasonDir.find(dir.trim())
            var season = -1
            var ep = -1
            var seriesSrc = ""

            // Filename markers win. The season folder is used only when neither matches, e.g.
            // "Season 2/05 - Pilot.mkv" gives season 2, episode 5 through the leading number.
            val m = sxe.find(name) ?: nxn.find(name)
            if (m != null) {
                season = m.groupValues[1].toInt()
                ep = m.groupValues[2].toInt()
                // The text before the marker names the series: "Show Name S01E02" gives "Show Name
                // ".
                seriesSrc = name.substring(0, m.range.first)
            } else {
                if (sd != null) {
                    val em = epOnly.find(name)
                    if (em != null) {
                        season = sd.groupValues[1].toInt()
                        ep = em.groupValues[1].toInt()
                    }
                }
            }

            if (season >= 0) {
                var key = clean(seriesSrc)
                if (key.isBlank()) {
                    // With no name before the marker, the folder is used: the parent of a season
                    // folder, or else the last folder itself. The ".dir" suffix is a fake
                    // extension for clean() to strip, so "My.Show" keeps ".Show".
                    val pDir = if (sd != null) (parts.getOrNull(parts.size - 2) ?: "") else dir
                    key = clean(pDir + ".dir")
                }
                key = key.ifBlank { "Videos" }
                // Only letters and digits are compared, so "Dr. Who" and "Dr Who" both become
                // "drwho"; the first spelling seen is kept for display.
                val nk = key.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), "")
                seriesName.putIfAbsent(nk, key)
                seriesEps.getOrPut(nk) { ArrayList() }.add(Episode(v, season, ep))
            } else {
                movies.add(v)
            }
        }

        val out = ArrayList<Title>()
        for ((key, eps) in seriesEps) {
            val deduped = ArrayList<Episode>()
            val seen = HashSet<Pair<Int, Int>>()
            // Of several files with the same season and episode, the first in scan order is kept.
            for (e in eps) if (seen.add(e.season to e.episode)) deduped.add(e)
            deduped.sortWith(compareBy({ it.season }, { it.episode }))
            out.add(
                Title(
                    key = "show:$key",
                    name = seriesName[key]!!,
                    year = null,
                    series = true,
                    episodes = deduped,
                    movie = null,
                    added = eps.maxOf { it.video.added },
                )
            )
        }
        for (v in movies) {
            var key = clean(v.name)
            // Drops a year and all that follows: "Heat (1995) Director's Cut" becomes "Heat". For
            // "1917" stripping leaves nothing, so the cleaned name is kept.
            val stripped = key.replace(Regex("\\s*\\(?\\b(19|20)\\d{2}\\b\\)?.*$"), "")
            if (stripped.isNotBlank()) key = stripped
            if (key.isBlank()) key = v.name
            out.add(
                Title(
                    key = "movie:" + v.uri.substringAfterLast('/'),
                    name = key,
                    year = yearOf(v.name),
                    series = false,
                    episodes = emptyList(),
                    movie = v,
                    added = v.added,
                )
            )
        }
        return out.sortedByDescending { it.added }
    }

    /**
     * Searches only the last scan's list, so it returns null before any scan.
     */
    fun find(key: String): Title? = titles.find { it.key == key }

    // --------------------------- metadata ---------------------------

    private fun fileFor(t: Title, ext: String): File =
        File(metaDir, t.key.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120) + ext)

    /**
     * One Mutex per title key, kept for the object's lifetime, so concurrent info() calls for the
     * same title run one at a time.
     */
    private val infoLocks = ConcurrentHashMap<String, Mutex>()

    suspend fun info(t: Title): Info? = withContext(Dispatchers.IO) {
        // Downloads a TMDB image into the cache dir; falls back to the remote url.
        fun save(path: String?, size: String, ext: String): String? {
            // optString can yield the text "null" for a JSON null, so it is treated as absent.
            if (path.isNullOrBlank() || path == "null") return null
            val url = Metadata.tmdbImage(path, size) ?: return null
            return runCatching {
                val dest = fileFor(t, ext)
                val body = app.baseClient.newCall(Request.Builder().url(url).build())
                    .execute().use { r -> if (r.isSuccessful) r.body.bytes() else return null }
                dest.writeBytes(body)
                Uri.fromFile(dest).toString()
            }.getOrNull() ?: url
        }

        // The lock is taken before the try, so the finally only runs once the lock is held.
        infoLocks.getOrPut(t.key) { Mutex() }.lock()
        try {
            val cache = fileFor(t, ".json")
            // A cached "{}" entry is a negative result (title not on TMDB).
            if (cache.isFile) {
                // "{}" reads as null because its tmdbId is 0. An unparsable file also yields null
                // and is left in place.
                return@withContext runCatching { read(JSONObject(cache.readText())) }.getOrNull()
            }
            // Without TMDB nothing is cached, so a later call tries again.
            if (!Metadata.hasTmdb) return@withContext null

            val kind = if (t.series) "tv" else "movie"
            // A failed search and an empty result both give tmdbId 0 and are cached as a miss.
            val hit = runCatching {
                Metadata.tmdbGet(
                    "/search/$kind",
                    buildMap {
                        put("query", t.name)
                        // Series titles always have a null year, so in practice only movie
                        // searches get a year filter.
                        t.year?.let { put(if (t.series) "first_air_date_year" else "year", it.toString()) }
                    }
                )?.optJSONArray("results")?.optJSONObject(0)
            }.getOrNull()
            val tmdbId = hit?.optInt("id") ?: 0
            if (tmdbId <= 0) {
                // Cache the miss; deleting the "{}" file forces a retry.
                cache.writeText("{}")
                return@withContext null
            }

            // Falls back to the search hit when details return null; hit is non-null here because
            // tmdbId > 0. An exception here is not caught, so no cache file is written.
            val detail = Metadata.tmdbGet("/$kind/$tmdbId") ?: hit!!

            val json = JSONObject().put("tmdbId", tmdbId)
                .put("name", detail.optString("title").ifBlank { detail.optString("name") })
                .put("plot", detail.optString("overview"))
                .put("year", (detail.optString("release_date").ifBlank { detail.optString("first_air_date") })
                    .take(4).toIntOrNull() ?: 0)
                .put("rating", detail.optDouble("vote_average", 0.0))
                .put("genres", JSONArray((0 until (detail.optJSONArray("genres")?.length() ?: 0)).mapNotNull {
                    detail.optJSONArray("genres")?.optJSONObject(it)?.optString("name")
                }))
                .put("poster", save(detail.optString("poster_path"), "w500", ".poster.jpg") ?: "")
                .put("backdrop", save(detail.optString("backdrop_path"), "w1280", ".backdrop.jpg") ?: "")

            if (t.series) {
                val eps = JSONObject()
                // One season request per distinct season present locally; failed or empty seasons
                // are skipped.
                for (s in t.episodes.map { it.season }.distinct()) {
                    val se = runCatching { Metadata.tmdbGet("/tv/" + tmdbId + "/season/" + s) }.getOrNull() ?: continue
                    val arr = se.optJSONArray("episodes") ?: continue
                    for (i in 0 until arr.length()) {
                        val e = arr.optJSONObject(i) ?: continue
                        eps.put(
                            "$s|${e.optInt("episode_number")}",
                            JSONObject()
                                .put("name", e.optString("name"))
                                .put("plot", e.optString("overview"))
                                .put(
                                    "still",
                                    e.optString("still_path").takeIf { it.isNotBlank() && it != "null" }
                                        ?.let { Metadata.tmdbImage(it, "w300") } ?: ""
                                )
                        )
                    }
                }
                json.put("episodes", eps)
            }

            // The file is written before returning, so later calls take the cached branch.
            cache.writeText(json.toString())
            read(json)
        } finally {
            infoLocks[t.key]?.unlock()
        }
    }

    /**
     * Performs a full info() fetch, and caches it, when the title is not cached yet.
     */
    suspend fun poster(t: Title): String? = info(t)?.poster

    /** Drop cached negative (title-not-on-TMDB) entries so the next
        open re-fetches. */
    fun forgetMisses() {
        // A "{}" miss file is 2 bytes, so a length of at most 2 selects misses and empty files,
        // not real entries.
        metaDir.listFiles { f -> f.name.endsWith(".json") && f.length() <= 2 }
            ?.forEach { it.delete() }
    }

    private fun read(o: JSONObject): Info? {
        val tmdbId = o.optInt("tmdbId")
        // Rejects the "{}" miss and any entry without a positive id.
        if (tmdbId <= 0) return null
        return Info(
            tmdbId = tmdbId,
            name = o.optString("name").takeIf { it.isNotBlank() },
            plot = o.optString("plot").takeIf { it.isNotBlank() },
            year = o.optInt("year").takeIf { it > 0 },
            genres = o.optJSONArray("genres")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList(),
            rating = o.optDouble("rating", 0.0).takeIf { it > 0 },
            poster = o.optString("poster").takeIf { it.isNotBlank() },
            backdrop = o.optString("backdrop").takeIf { it.isNotBlank() },
            episodes = o.optJSONObject("episodes")?.let { eo ->
                eo.keys().asSequence().associateWith { eo.getJSONObject(it) }
            } ?: emptyMap(),
        )
    }

    /**
     * The card url is "local:" plus the title key.
     */
    fun card(t: Title, posterUrl: String?): SearchResponse = Card(
        name = t.name,
        url = "local:" + t.key,
        type = if (t.series) TvType.TvSeries else TvType.Movie,
        posterUrl = posterUrl,
        year = t.year,
    )

    /**
     * A minimal SearchResponse with a fixed apiName; id, quality, score and posterHeaders start
     * null.
     */
    class Card(
        override val name: String,
        override val url: String,
        override var type: TvType?,
        override var posterUrl: String?,
        val year: Int?,
    ) : SearchResponse {
        override val apiName = "Local files"
        override var posterHeaders: Map<String, String>? = null
        override var id: Int? = null
        override var quality: SearchQuality? = null
        override var score: Score? = null
    }
}
