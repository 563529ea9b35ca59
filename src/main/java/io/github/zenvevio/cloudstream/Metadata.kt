/*
 * Resolves posters, ratings, adult flags and info-sheet details for catalog items by querying
 * TMDB, AniList, MyAnimeList and Cinemeta over HTTP, with every setting stored as a string in one
 * shared-preferences file. Raw item titles pass through cleanTitle and then normalize before
 * searchTmdb scores TMDB hits. Lookups that repeat go through cached, which puts an access-ordered
 * map in front of JSON files on disk and records misses as "_none" markers. Setting changes and
 * manual matches call changed(), which runs each registered listener. A stored manual match for an
 * item wins over automatic matching in posterRating, posterIds and details.
 */
package io.github.zenvevio.cloudstream

import android.content.Context
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.MovieSearchResponse
import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.TvSeriesSearchResponse
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// metadata fetchers: tmdb/anilist/cinemeta/mal for posters and details
object Metadata {
    // change listeners
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Registration only appends. A lambda added twice runs twice per change, and the copy-on-write
     * list lets changed() iterate while another thread registers.
     */
    fun onChange(l: () -> Unit) { listeners.add(l) }
    /**
     * Listeners run synchronously on the caller's thread in registration order, so a setter
     * returns only after every listener has run.
     */
    private fun changed() { listeners.forEach { it() } }

    internal val permits = Semaphore(4)
    /**
     * Limits adultOnTmdb's probes to two TMDB searches in flight at once, across all callers.
     */
    internal val adultChecks = Semaphore(2)
    internal val tmdbAdultGate = Semaphore(6)

    /**
     * The preferences object is looked up on every access instead of held. Android returns the
     * same instance for a given name, so this stays cheap and always reads current values.
     */
    private val prefs get() = App.context.getSharedPreferences("metadata", Context.MODE_PRIVATE)

    /**
     * The key is trimmed both when written and when read. A new key clears only the in-memory map.
     * Disk entries written under the old key stay usable until their week runs out.
     */
    var tmdbKey: String
        get() = prefs.getString("tmdb_key", "")!!.trim()
        set(v) { prefs.edit().putString("tmdb_key", v.trim()).apply(); clearMemory(); changed() }
    /**
     * Booleans are kept as the strings "true" or "false". A missing entry gives the default, and
     * any stored string other than "true" reads as false.
     */
    var tmdbEnabled: Boolean
        get() = prefs.getString("tmdb", null)?.let { it == "true" } ?: true
        set(v) { prefs.edit().putString("tmdb", v.toString()).apply(); changed() }
    var posterRatings: Boolean
        get() = prefs.getString("poster_ratings", null)?.let { it == "true" } ?: true
        set(v) { prefs.edit().putString("poster_ratings", v.toString()).apply(); changed() }
    var artwork: Boolean
        get() = prefs.getString("artwork", null)?.let { it == "true" } ?: true
        set(v) { prefs.edit().putString("artwork", v.toString()).apply(); changed() }
    var extras: Boolean
        get() = prefs.getString("extras", null)?.let { it == "true" } ?: true
        set(v) { prefs.edit().putString("extras", v.toString()).apply(); changed() }
    /**
     * Unlike the other switches, this one defaults to false when nothing is stored.
     */
    var replaceExtension: Boolean
        get() = prefs.getString("replace", null)?.let { it == "true" } ?: false
        set(v) { prefs.edit().putString("replace", v.toString()).apply(); changed() }
    var anilist: Boolean
        get() = prefs.getString("anilist", null)?.let { it == "true" } ?: true
        set(v) { prefs.edit().putString("anilist", v.toString()).apply(); changed() }

    var cinemeta: Boolean
        get() = prefs.getString("cinemeta", null)?.let { it == "true" } ?: true
        set(v) { prefs.edit().putString("cinemeta", v.toString()).apply(); changed() }
    // tmdb content language code; blank leaves tmdb's default
    var language: String
        get() = prefs.getString("language", null).orEmpty()
        set(v) { prefs.edit().putString("language", v).apply(); clearMemory(); changed() }
    /**
     * Both the switch and a non-blank key are needed. Both are read from preferences each time, so
     * a toggle applies on the next call.
     */
    val hasTmdb get() = tmdbEnabled && tmdbKey.isNotBlank()

    /**
     * Each base URL can be overridden by a JVM system property. The property is read on every
     * access, so one set at runtime affects the next request.
     */
    private val tmdbBase get() = System.getProperty("cs.tmdb") ?: "https://api.themoviedb.org/3"
    private val imageBase get() = System.getProperty("cs.tmdb.images") ?: "https://image.tmdb.org/t/p/"
    internal val anilistBase get() = System.getProperty("cs.anilist") ?: "https://graphql.anilist.co"
    internal val cinemetaBase get() = System.getProperty("cs.subtitles.meta") ?: "https://v3-cinemeta.strem.io"

    /**
     * mkdirs runs on every access, so the directory comes back if the system wiped the app cache.
     */
    private val cacheDir get() = File(App.context.cacheDir, "metadata").also { it.mkdirs() }

    // in-memory lru over the disk json so scrolling does not re-read files
    private val memory = object : LinkedHashMap<String, JSONObject>(256, 0.75f, true) {
        // The third constructor argument makes the map access-ordered, so a get moves an entry to
        // the end. After each put, the least recently used entry is evicted once the size passes
        // Memory.metadataKept. LinkedHashMap is not thread-safe, so every use below sits inside
        // synchronized(memory).
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, JSONObject>) = size > Memory.metadataKept
    }
    private fun clearMemory() = synchronized(memory) { memory.clear() }
    // drops the in-memory cache
    fun trimMemory() = clearMemory()

    // wipe the whole disk cache
    fun clearCache() {
        clearMemory()
        // listFiles can return null if the directory cannot be read. In that case nothing is
        // deleted, and failed individual deletions are ignored.
        cacheDir.listFiles()?.forEach { it.delete() }
        // Listeners are told after both layers are wiped, so anything they reload misses the cache
        // and refetches.
        changed()
    }

    // (file count, bytes) of the disk cache
    fun cacheStats(): Pair<Int, Long> {
        // Counts disk files only, including "_none" miss markers. Entries held only in memory are
        // not counted.
        val files = cacheDir.listFiles().orEmpty()
        return files.size to files.sumOf { it.length() }
    }

    // tmdb get: json object or null (a rate limit or server error throws, so no miss is cached),
    // reads the key fresh each call so settings apply live
    internal fun tmdb(path: String, params: Map<String, String> = emptyMap(), key: String = tmdbKey): JSONObject? {
        // A key that is exactly 32 hex characters is sent as the api_key query parameter. Any
        // other string, such as a longer token, goes in an Authorization Bearer header and adds
        // nothing to the query.
        val v3 = Regex("[0-9a-fA-F]{32}").matches(key) // v3 keys go as api_key, anything else as a v4 bearer token
        // Values are URL-encoded and keys are used as given. With a v3 key, the api_key entry on
        // the right of the plus overrides any api_key the caller passed.
        val q = (params + if (v3) mapOf("api_key" to key) else emptyMap())
            .entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        val req = Request.Builder()
            .url(tmdbBase + path + if (q.isEmpty()) "" else "?$q")
            .apply { if (!v3) header("Authorization", "Bearer $key") }
            .header("Accept", "application/json")
            .build()
        // A blocking call, so every caller must already be off the main thread. The suspend
        // wrappers here switch to Dispatchers.IO first.
        app.baseClient.newCall(req).execute().use { r ->
            if (r.code == 401) throw SecurityException("TMDB refused the API key")
            // Rate limits and server errors throw instead of returning null. The exception leaves
            // cached() before anything is stored, so the lookup is tried again on the next call
            // rather than remembered as a miss.
            if (r.code == 429 || r.code >= 500) throw IOException("TMDB answered HTTP ${r.code}")
            // Other non-2xx answers, such as a 404, return null, and cached() stores that as a
            // "_none" miss for the week.
            if (!r.isSuccessful) return null
            return JSONObject(r.body.string())
        }
    }

    // tmdb with the user's content language applied (key resolved inside tmdb())
    internal fun tmdbGet(path: String, params: Map<String, String> = emptyMap()): JSONObject? =
        tmdb(path, params + ("language" to language))

    // poster path -> sized url
    internal fun tmdbImage(path: String?, size: String) = image(path, size)

    // checks the key against a known title
    suspend fun testKey(key: String): String = withContext(Dispatchers.IO) {
        // Calls tmdb directly with the candidate key instead of the saved one, bypassing cached(),
        // so the answer reflects that key right now.
        val result = runCatching { tmdb("/movie/603", mapOf("language" to language), key = key.trim()) }
        when {
            // Checks run in order. A parsed body means success, and a 401 means a bad key. Network
            // errors, 429 and 5xx, and a null result from any other non-2xx code all end up as
            // "unreachable".
            result.getOrNull() != null -> "Key works"
            result.exceptionOrNull() is SecurityException -> "Invalid key"
            else -> "TMDB unreachable right now"
        }
    }
    /**
     * Rejects null, blank and the literal "null" that org.json's optString yields for a JSON null.
     * Otherwise it concatenates, so image("/a.jpg", "w185") gives imageBase + "w185/a.jpg".
     */
    internal fun image(path: String?, size: String) =
        path?.takeIf { it.isNotBlank() && it != "null" }?.let { imageBase + size + it }

    // cache key from any identifiers
    internal fun cacheKey(vararg parts: Any?) = MessageDigest.getInstance("SHA-1")
        .digest(parts.joinToString("|").toByteArray())
        .joinToString("") { "%02x".format(it) }

    // fetch-or-cache: memory, then disk within the week ttl, then compute and store (null too)
    internal suspend fun cached(key: String, compute: suspend () -> JSONObject?): JSONObject? {
        // A memory hit returns at once, and a "_none" marker comes back as null, so a known miss
        // is not recomputed. Memory entries have no age check and leave only by eviction or
        // clearing.
        synchronized(memory) { memory[key] }?.let { return it.takeUnless { o -> o.optBoolean("_none") } }
        val file = File(cacheDir, "$key.json")
        // Freshness comes from the file's modification time. A file older than a week is skipped
        // and later overwritten by the new result.
        if (file.isFile && System.currentTimeMillis() - file.lastModified() < 604_800_000L) {
            // A file that cannot be read or parsed is treated as absent and recomputed.
            runCatching { JSONObject(file.readText()) }.getOrNull()?.let {
                synchronized(memory) { memory[key] = it }
                return it.takeUnless { o -> o.optBoolean("_none") } // "_none": known miss
            }
        }
        // An exception from compute propagates and nothing is stored. Two callers missing the same
        // key at once both run compute, and the last write wins.
        val result = withContext(Dispatchers.IO) { compute() } // network off the ui thread
        // A null result is stored as a marker object, so a miss is cached just like a hit.
        val stored = result ?: JSONObject().put("_none", true)
        synchronized(memory) { memory[key] = stored }
        // A failed disk write is ignored. The memory entry still serves until it is evicted.
        runCatching { file.writeText(stored.toString()) }
        return result
    }

    // title -> (search query, year) with release tags stripped
    fun cleanTitle(raw: String): Pair<String, Int?> {
        // The year is taken before bracket removal, so "Title (2019)" still yields 2019. Padding
        // with spaces lets a year at either end match, and only the first delimited 19xx/20xx
        // counts. "Movie.Name.2019.1080p.WEB-DL" gives 2019.
        val year = Regex("""[\s(\[._-]((?:19|20)\d{2})[\s)\]._-]""").find(" $raw ")?.groupValues?.get(1)?.toIntOrNull()
        // Removes every [...], (...) and {...} group, which usually holds release-group, year or
        // quality tags.
        val stripped = raw.replace(Regex("""\[[^\]]*\]"""), " ").replace(Regex("""\([^)]*\)"""), " ").replace(Regex("""\{[^}]*\}"""), " ")
        // If the title was nothing but bracketed groups, such as "[Group]", the raw string is used
        // instead of an empty one.
        var t = stripped.ifBlank { raw }
        t = t.replace(releaseJunk, " ")
        // Drops S01, S01E02, "season 3" and "episode 12" markers so a series episode searches by
        // its show name.
        t = t.replace(Regex("""\b(s\d{1,2}(e\d{1,3})?|season \d+|episode \d+)\b""", RegexOption.IGNORE_CASE), " ")
        t = t.replace(Regex("""\b(19|20)\d{2}\b"""), " ")
        // Dots, underscores and runs of spaces become single spaces before edge punctuation is
        // trimmed. The example above ends as "Movie Name" with year 2019.
        t = t.replace(Regex("""[._\s]+"""), " ").trim(' ', '-', ':', ',', '|')
        // If stripping removed everything, such as a title made only of junk words, the trimmed
        // raw title is searched.
        if (t.isBlank()) t = raw.trim()
        return t to year
    }

    /**
     * Whole-word and case-insensitive, so a real title word such as "English" or "Extended" is
     * also removed from the query.
     */
    private val releaseJunk = Regex("""\b(web[- ]?dl|webrip|web|hdrip|brrip|bluray|blu-ray|dvdrip|hdtv|hdcam|camrip|hc|x264|x265|h\.?264|h\.?265|hevc|10bit|2160p|1080p|720p|480p|4k|uhd|hdr|dd5\.1|ddp5\.1|aac|esub|esubs|dual audio|multi audio|hindi|tamil|telugu|english|org|dubbed|uncut|extended)\b""", RegexOption.IGNORE_CASE)

    // accent-free lowercase form for title comparison
    internal fun normalize(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD)
        .replace(Regex("""\p{Mn}+"""), "")
        .lowercase(Locale.ROOT)
        .replace("&", "and")
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()

    // TvType -> tmdb media_type bucket (null = no bucket)
    internal fun kindOf(type: TvType?) = when (type) {
        // Torrent items are searched as movies.
        TvType.Movie, TvType.AnimeMovie, TvType.Torrent -> "movie"
        // Types not listed here, and null, give null, which makes searchTmdb use /search/multi.
        TvType.TvSeries, TvType.Anime, TvType.Cartoon, TvType.AsianDrama, TvType.OVA -> "tv"
        else -> null
    }
    internal fun isAnime(type: TvType?) =
        type == TvType.Anime || type == TvType.AnimeMovie || type == TvType.OVA

    // normalized containment either way, same bucket, year within a year
    internal fun searchTmdb(title: String, year: Int?, kind: String?): JSONObject? {
        val type = when (kind) {
            "movie" -> "/search/movie"; "tv" -> "/search/tv"; else -> "/search/multi"
        }
        // Adult titles are left out of ordinary matching. adultOnTmdb is the only search that asks
        // for them.
        val params = mutableMapOf("query" to title, "language" to language, "include_adult" to "false")
        // The year becomes a filter only for a known bucket, with a different parameter name per
        // endpoint. For multi it only adds to the score below.
        if (year != null) {
            when (kind) {
                "movie" -> params["year"] = year.toString()
                "tv" -> params["first_air_date_year"] = year.toString()
            }
        }
        var array = tmdb(type, params)?.optJSONArray("results")
        // retry without the year when the year-filtered search finds nothing
        if ((array == null || array.length() == 0) && year != null)
            // Subtracting both keys works whichever one was set.
            array = tmdb(type, params - "year" - "first_air_date_year")?.optJSONArray("results")
        val results = array
            ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
            .orEmpty()
            .filter { kind != null || it.optString("media_type") in setOf("movie", "tv") } // multi can return people
        if (results.isEmpty()) return null
        val t = normalize(title)
        val scored = results.map { r ->
            val name = (r.optString("title").ifBlank { r.optString("name") })
            val orig = (r.optString("original_title").ifBlank { r.optString("original_name") })
            // An exact normalized match on the display or original name scores 4, and containment
            // either way scores 1. A release year within one of the asked year adds 3.
            var score = when {
                normalize(name) == t -> 4
                normalize(orig) == t -> 4
                normalize(name).contains(t) || t.contains(normalize(name)) -> 1
                else -> 0
            }
            val ry = (r.optString("release_date").ifBlank { r.optString("first_air_date") }).take(4).toIntOrNull()
            // A result whose name matches nothing can still reach 3 through the year bonus alone.
            if (year != null && ry != null && abs(ry - year) <= 1) score += 3
            r to score
        }
        // name only, never the synopsis, so a title inside another title's plot cant win
        val best = scored.maxByOrNull { it.second } ?: return null
        // A hit is accepted at 3 or more, or at 1 or more when it is the only result. Searching
        // "dune" with 2021: a "Dune" from 2021 scores 7. A lone "Dune Part Two" from 2024 scores 1
        // and is accepted only because nothing else came back. On ties, maxByOrNull keeps TMDB's
        // first-ranked result.
        return best.first.takeIf { best.second >= 3 || (best.second >= 1 && results.size == 1) }
    }

    // tmdb find endpoint: imdb id -> tmdb object
    internal fun findByImdb(imdb: String): JSONObject? {
        // Goes through tmdb, so 401, 429 and 5xx throw to the caller. Other failures give null.
        val res = tmdb("/find/$imdb", mapOf("external_source" to "imdb_id", "language" to language))
            ?: return null
        // Movie results win over TV results. media_type is stamped on so callers read the bucket
        // the same way they read search hits.
        res.optJSONArray("movie_results")?.optJSONObject(0)?.let { return it.put("media_type", "movie") }
        res.optJSONArray("tv_results")?.optJSONObject(0)?.let { return it.put("media_type", "tv") }
        return null
    }

    // tmdb title suggestions for a partial query; empty when tmdb off or nothing found
    suspend fun suggestions(query: String): List<String> = withContext(Dispatchers.IO) {
        // Not cached, so every call with two or more characters is a network request. 401, 429 and
        // 5xx propagate as exceptions to the caller.
        if (!hasTmdb || query.length < 2) return@withContext emptyList()
        // Only the first eight results are scanned. People are dropped and duplicates removed, so
        // fewer than eight titles may come back.
        val res = tmdbGet("/search/multi", mapOf("query" to query, "page" to "1", "include_adult" to "false"))
            ?: return@withContext emptyList()
        val a = res.optJSONArray("results") ?: return@withContext emptyList()
        (0 until minOf(a.length(), 8)).mapNotNull { i ->
            val r = a.optJSONObject(i) ?: return@mapNotNull null
            when (r.optString("media_type")) {
                "movie" -> r.optString("title").ifBlank { null }
                "tv" -> r.optString("name").ifBlank { null }
                else -> null
            }
        }.distinct()
    }

    // tmdb title matches so the user can pick instead of trusting the auto pick
    data class Candidate(val id: Int, val mediaType: String, val title: String, val year: Int?, val poster: String?, val overview: String?)

    suspend fun searchCandidates(query: String): List<Candidate> = withContext(Dispatchers.IO) {
        /**
         * A blank query or missing TMDB setup gives an empty list without a request.
         */
        if (!hasTmdb || query.isBlank()) return@withContext emptyList()
        val res = tmdbGet("/search/multi", mapOf("query" to query, "page" to "1", "include_adult" to "false"))
            ?: return@withContext emptyList()
        val a = res.optJSONArray("results") ?: return@withContext emptyList()
        (0 until a.length()).mapNotNull { i ->
            val r = a.optJSONObject(i) ?: return@mapNotNull null
            // People and any other media types are skipped before the first six are kept, so up to
            // six movie or TV picks come back.
            val mt = r.optString("media_type")
            if (mt != "movie" && mt != "tv") return@mapNotNull null
            // The year is the first four characters of the date, so "2010-07-15" gives 2010 and a
            // blank date gives null.
            Candidate(
                r.optInt("id"), mt,
                (if (mt == "movie") r.optString("title") else r.optString("name")),
                (if (mt == "movie") r.optString("release_date") else r.optString("first_air_date")).take(4).toIntOrNull(),
                image(r.optString("poster_path"), "w185"),
                r.optString("overview").takeIf { it.isNotBlank() },
            )
        }.take(6)
    }

    /**
     * The "match:" prefix plus a hash of the source name and URL keeps per-item choices in the
     * same preferences file without clashing with setting keys.
     */
    private fun matchKey(apiName: String, url: String) = "match:" + cacheKey(apiName, url)

    // the user's manual match for an item: null = not chosen, (null, 0) = automatching
    // suppressed, otherwise (mediaType, id)
    fun chosenMatch(apiName: String, url: String): Pair<String?, Int>? {
        // A blank value, which chooseMatch writes for automatic matching, reads the same as never
        // having chosen.
        val v = prefs.getString(matchKey(apiName, url), null)?.takeIf { it.isNotBlank() } ?: return null
        // "none" means the user turned matching off for this item. Callers see a null type and
        // skip both manual and automatic lookups.
        if (v == "none") return null to 0
        val parts = v.split(':')
        val type = parts[0]
        // A value without a numeric id after the colon is ignored. "tv:1399" gives ("tv", 1399).
        val id = parts.getOrNull(1)?.toIntOrNull() ?: return null
        return type to id
    }

    // stores the user's match for an item; a null candidate suppresses automatching
    fun chooseMatch(apiName: String, url: String, c: Candidate?, automatic: Boolean = false) {
        // automatic=true writes an empty string, which clears an earlier manual pick or opt-out.
        // Otherwise a candidate is stored as "type:id", and a null one as "none".
        prefs.edit().putString(
            matchKey(apiName, url),
            if (automatic) "" else c?.let { "${it.mediaType}:${it.id}" } ?: "none"
        ).apply()
        // Listeners fire so posters and ratings recompute with the new match.
        changed()
    }

    // whether tmdb flags the title adult: the cleaned title first, then its longest words
    suspend fun adultOnTmdb(title: String): Boolean = withContext(Dispatchers.IO) {
        // Not cached. One call can make up to six searches, each waiting for an adultChecks
        // permit.
        if (!hasTmdb) return@withContext false
        val meta = cleanTitle(title).first
        if (meta.length < 3) return@withContext false
        // Any exception, including 401 or 429, counts as "not adult" for that probe instead of
        // aborting the check.
        suspend fun probe(query: String): Boolean = runCatching {
            val params = mapOf("include_adult" to "true", "page" to "1", "query" to query)
            adultChecks.withPermit { tmdb("/search/multi", params) }?.let { tmdbAdultMatch(it, meta) } == true
        }.getOrDefault(false)
        if (probe(meta)) return@withContext true
        // The fallback words come from the raw title and are split on spaces, dots, underscores,
        // plus signs and hyphens. Each word is searched, but a result must still equal the whole
        // cleaned title.
        val ordered = title.split(Regex("""[\s._+\-]+"""))
            .map { it.trim('(', ')', '[', ']', '{', '}', ',', ';', ':', '!', '?', '*', '~', '+', '#', '@', '&', '=', '\'', '"') }
            .filter { it.length >= 3 }.sortedByDescending { it.length }.take(5)
        // any stops at the first probe that finds an adult match.
        ordered.any { word -> probe(word) }
    }

    /**
     * A result counts only if TMDB marks it adult and one of its four name fields equals the
     * target after normalization. A partial name match is not enough.
     */
    internal fun tmdbAdultMatch(answer: JSONObject, title: String): Boolean {
        val target = normalize(title)
        val a = answer.optJSONArray("results") ?: return false
        val results = (0 until a.length()).mapNotNull { a.optJSONObject(it) }
        return results.any { obj ->
            obj.optBoolean("adult") && listOf("title", "name", "original_title", "original_name").any { k ->
                obj.optString(k).takeIf { it.isNotBlank() }?.let {
                    normalize(it) == target
                } == true
            }
        }
    }

    // MAL search: a mature entry with a matching title is the adult signal. Requests go
    // one at a time, and concurrent callers for the same title share one request.
    internal val malGate = Mutex()
    /**
     * SupervisorJob keeps one failed lookup from cancelling the others running in the shared
     * scope.
     */
    private val malScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds one Deferred per cleaned title. Entries are never removed here, so a later call for
     * the same title gets the first answer without a new request.
     */
    private val malPending = ConcurrentHashMap<String, Deferred<Boolean>>()

    suspend fun adultOnMal(title: String): Boolean {
        val meta = cleanTitle(title).first
        if (meta.length < 3) return false
        // Callers that arrive while a lookup is running await the same Deferred instead of
        // starting their own.
        return malPending.getOrPut(meta) {
            malScope.async {
                suspend fun search(query: String): JSONObject? {
                    // URLEncoder encodes spaces as "+", which is swapped for %20 in the query
                    // string.
                    val term = URLEncoder.encode(query, "UTF-8").replace("+", "%20")
                    val url = "${System.getProperty("cs.mal.api") ?: "https://api.myanimelist.net"}/v2/anime?q=$term&limit=5"
                    // The mutex sends only one MAL request at a time. A network or parse failure
                    // gives null, which counts as no match.
                    return malGate.withLock { runCatching { JSONObject(app.get(url, timeout = 15).text) }.getOrNull() }
                }
                // Only a non-null matched node counts, so a failed search falls through to the
                // word searches.
                if (search(meta)?.let { malAdultMatch(it, meta) } != null) return@async true
                // Up to three of the longest raw-title words over two characters are tried,
                // longest first, each still compared against the whole cleaned title.
                val words = title.split(Regex("""\s+""")).filter { it.length > 2 }.sortedByDescending { it.length }.take(3)
                words.any { word -> search(word)?.let { malAdultMatch(it, meta) } != null }
            }
        }.await()
    }

    internal fun malAdultMatch(answer: JSONObject, title: String): JSONObject? {
        val target = normalize(title)
        val data = answer.optJSONArray("data") ?: return null
        val nodes = (0 until data.length()).mapNotNull { data.optJSONObject(it) }
        return nodes.firstOrNull { obj ->
            val mature = obj.optString("rating").startsWith("rx") ||
                listOf("genres", "explicit_genres").any { k ->
                    val a = obj.optJSONArray(k)
                    a != null && (0 until a.length()).any { a.optJSONObject(it)?.optString("name").equals("Hentai", true) }
                }
            if (!mature) return@firstOrNull false
            // every listed title and synonym
            val titles = buildList {
                add(obj.optString("title")); add(obj.optString("title_english")); add(obj.optString("title_japanese"))
                obj.optJSONArray("title_synonyms")?.let { syn -> (0 until syn.length()).forEach { add(syn.optString(it)) } }
                obj.optJSONArray("titles")?.let { all ->
                    (0 until all.length()).forEach { add(all.optJSONObject(it)?.optString("title").orEmpty()) }
                }
            }.filter { it.isNotBlank() && it != "null" }
            // An exact normalized match always counts. A prefix match either way is allowed only
            // when the target has at least eight characters, so a 10-character target matches the
            // same title followed by " 2", but a 5-character target must match exactly.
            titles.any { t ->
                normalize(t).let { nt ->
                    nt == target || (target.length >= 8 && (nt.startsWith(target) || target.startsWith(nt)))
                }
            }
        }
    }

    // anilist's adult flag for an anime item
    suspend fun adultOnAniList(item: SearchResponse): Boolean = withContext(Dispatchers.IO) {
        // Runs only when the AniList switch is on and the item has an anime type. Cleaned titles
        // shorter than three characters are skipped.
        if (!anilist || !isAnime(item.type)) return@withContext false
        val meta = cleanTitle(item.name).first
        if (meta.length < 3) return@withContext false
        // Any failure reads as not adult.
        runCatching { anilistAdult(meta) }.getOrNull()
            ?.optJSONObject("data")?.optJSONObject("Media")?.optBoolean("isAdult") == true
    }

    // cached anilist search for the adult flag
    internal suspend fun anilistAdult(title: String): JSONObject? =
        cached(cacheKey("anilistAdult", title)) {
            // The whole response, including its data wrapper, is cached under a key separate from
            // anilistMedia's, so the two lookups never share an entry.
            val query = """
                query (${'$'}search: String) {
                    Media(search: ${'$'}search, type: ANIME, sort: SEARCH_MATCH) { isAdult }
                }
            """.trimIndent()
            val body = JSONObject().put("query", query).put("variables", JSONObject().put("search", title))
                .toString().toRequestBody("application/json".toMediaType())
            app.baseClient.newCall(Request.Builder().url(anilistBase).post(body).build()).execute()
                .use { JSONObject(it.body.string()) }
        }

    // rating chip for a poster: the manual tmdb match, else the auto match with enough
    // votes, else the anilist average for anime
    suspend fun posterRating(item: SearchResponse): String? {
        // Returns a one-decimal string formatted with the default locale, such as 7.84 giving
        // "7.8".
        if (!posterRatings) return null
        val (meta, parsedYear) = cleanTitle(item.name)
        // A year found in the title takes priority over the year the source reports.
        val year = parsedYear ?: (item as? MovieSearchResponse)?.year ?: (item as? TvSeriesSearchResponse)?.year
        if (hasTmdb) {
            val chosen = chosenMatch(item.apiName, item.url)
            // With a manual match, the rating comes from the cached detail object. If its vote
            // average is 0, the method falls through to AniList.
            if (chosen?.first != null) {
                val full = cached(cacheKey("vote", chosen.first, chosen.second)) {
                    tmdbGet("/${chosen.first}/${chosen.second}")
                }
                full?.optDouble("vote_average")?.takeIf { v -> v > 0 }?.let { v -> return "%.1f".format(v) }
            }
            // Any stored choice skips automatic search, including an opt-out. The search key
            // includes the language, so changing language caches a new result.
            val hit = if (chosen != null) null else cached(cacheKey("search", meta, year, kindOf(item.type), language)) {
                searchTmdb(meta, year, kindOf(item.type))
            }
            // few votes make a match's score meaningless
            hit?.optDouble("vote_average")?.takeIf { v -> v > 0 && hit.optInt("vote_count") >= 3 }
                ?.let { v -> return "%.1f".format(v) }
        }
        // anilist average (0-100 -> /10), anime only
        if (!anilist || !isAnime(item.type)) return null
        // AniList scores run 0 to 100 and are divided by ten, so 78 becomes "7.8". A score of 0
        // means none and gives null.
        anilistMedia(meta)?.optInt("averageScore")?.takeIf { it > 0 }?.let {
            return "%.1f".format(it / 10.0)
        }
        return null
    }

    // (tmdb id, media type, manually chosen) for an item
    suspend fun posterIds(item: SearchResponse): Triple<Int, String, Boolean>? = withContext(Dispatchers.IO) {
        // Without TMDB this returns null at once. An opted-out item also gives null, because its
        // stored type is null.
        if (!hasTmdb) return@withContext null
        val chosen = chosenMatch(item.apiName, item.url)
        if (chosen != null) {
            val type = chosen.first ?: return@withContext null
            return@withContext Triple(chosen.second, type, true)
        }
        val (meta, year) = cleanTitle(item.name)
        val kind = kindOf(item.type)
        // Uses the same cache key as posterRating, so both reuse one search result.
        val hit = cached(cacheKey("search", meta, year, kind, language)) { searchTmdb(meta, year, kind) }
            ?: return@withContext null
        // /search/movie and /search/tv results carry no media_type, so the bucket falls back to
        // the item's kind. The kind is null only for a multi search, and those results always say
        // their type.
        Triple(hit.optInt("id"), hit.optString("media_type").ifBlank { kind.orEmpty() }, false)
    }

    // per-season episode counts and the last aired episode of a tmdb show
    suspend fun aired(tmdbId: Int): Aired? = withContext(Dispatchers.IO) {
        // Not cached. Every call fetches the show again, and a failed request gives null.
        tmdbGet("/tv/$tmdbId")?.let { root ->
            val seasons = root.optJSONArray("seasons")
            // Maps each listed season number to its episode count, including whatever season
            // numbers TMDB lists.
            val counts = (0 until (seasons?.length() ?: 0)).mapNotNull { i ->
                val s = seasons?.optJSONObject(i) ?: return@mapNotNull null
                s.optInt("season_number") to s.optInt("episode_count")
            }.toMap()

            val last = root.optJSONObject("last_episode_to_air")
            val today = java.time.LocalDate.now()
            val lastAired = last?.optString("air_date")?.takeIf { it.isNotBlank() }?.let {
                runCatching { java.time.LocalDate.parse(it) }.getOrNull()
            }?.takeIf { !it.isAfter(today) }
            // With no last episode, season and episode are both 0.
            Aired(counts, last?.optInt("season_number") ?: 0, last?.optInt("episode_number") ?: 0,
                lastAired?.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE))
        }
    }

    // imdb id -> tmdb id
    suspend fun tmdbForImdb(imdb: String): Int? = withContext(Dispatchers.IO) {
        // Not cached. An id of 0 or less, or no movie or TV result, gives null.
        findByImdb(imdb)?.optInt("id")?.takeIf { it > 0 }
    }

    // everything the info sheet shows for a loaded title: tmdb details when matched,
    // imdb rating from cinemeta, anilist score for anime
    suspend fun details(r: LoadResponse): Info = withContext(Dispatchers.IO) {
        val (meta, parsedYear) = cleanTitle(r.name)
        val year = parsedYear ?: r.year
        // Computed first, so the AniList score is in every early return below.
        val anilistScore = if (anilist && isAnime(r.type))
            runCatching { anilistMedia(meta) }.getOrNull()?.optInt("averageScore")?.takeIf { it > 0 }?.let { it / 10.0 }
        else null
        if (!hasTmdb) return@withContext Info(anilistScore = anilistScore)
        val chosen = chosenMatch(r.apiName, r.url)
        // A manual match is used as is, and an opt-out gives null, which ends with the AniList
        // score only. Otherwise searchTmdb runs directly, without cached().
        val found = if (chosen != null) {
            chosen.first?.let { it to chosen.second }
        } else {
            searchTmdb(meta, year, kindOf(r.type))?.let { hit ->
                hit.optString("media_type").ifBlank { kindOf(r.type).orEmpty() } to hit.optInt("id")
            }
        } ?: return@withContext Info(anilistScore = anilistScore)
        val (type, id) = found
        // Any type other than "movie" is fetched as TV.
        val path = if (type == "movie") "movie" else "tv"
        // append_to_response pulls credits, videos, similar titles, external ids and images into
        // this one request.
        val root = tmdbGet("/$path/$id", mapOf("append_to_response" to "credits,videos,similar,external_ids,images"))
            ?: return@withContext Info(anilistScore = anilistScore)

        val imdbId = root.optJSONObject("external_ids")?.optString("imdb_id")?.takeIf { it.isNotBlank() }
        // Cinemeta is asked only when it is switched on and TMDB gave an IMDb id. Any failure
        // leaves the rating null.
        val imdbRating = if (cinemeta && imdbId != null) runCatching {
            // Cinemeta calls TV titles "series".
            val metaType = if (path == "movie") "movie" else "series"
            JSONObject(app.get("$cinemetaBase/meta/$metaType/$imdbId.json").text)
                .optJSONObject("meta")?.optString("imdbRating")?.toDoubleOrNull()
        }.getOrNull() else null

        val backdrop = if (artwork) image(root.optString("backdrop_path"), "w1280") else null
        // Takes the first logo TMDB lists. No language or size filtering happens here.
        val logo = if (artwork) root.optJSONObject("images")?.optJSONArray("logos")?.optJSONObject(0)
            ?.optString("file_path")?.let { image(it, "w500") } else null

        // Cast entries without a name are skipped. The role and photo may be null.
        val cast = if (!extras) emptyList() else root.optJSONObject("credits")?.optJSONArray("cast")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.mapNotNull { p ->
                val name = p.optString("name").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                Person(name, p.optString("character").takeIf { it.isNotBlank() }, image(p.optString("profile_path"), "w185"))
            }
        }.orEmpty()
        // Picks the first video that is both on YouTube and typed "Trailer", and builds a watch
        // URL from its key.
        val trailer = if (!extras) null else root.optJSONObject("videos")?.optJSONArray("results")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                .firstOrNull { it.optString("site") == "YouTube" && it.optString("type") == "Trailer" }
                ?.optString("key")?.let { "https://www.youtube.com/watch?v=$it" }
        }
        // Similar entries without any title are skipped. Each one is marked TV exactly when the
        // parent title was fetched as TV.
        val similar = if (!extras) emptyList() else root.optJSONObject("similar")?.optJSONArray("results")?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.mapNotNull { s ->
                val title = s.optString("title").ifBlank { s.optString("name") }.takeIf { it.isNotBlank() }
                    ?: return@mapNotNull null
                Similar(
                    title,
                    s.optString("release_date").ifBlank { s.optString("first_air_date") }.take(4).toIntOrNull(),
                    image(s.optString("poster_path"), "w342"),
                    s.optDouble("vote_average").takeIf { it > 0 },
                    s.optInt("id"),
                    path != "movie",
                )
            }
        }.orEmpty()

        Info(
            title = root.optString("title").ifBlank { root.optString("name") }.takeIf { it.isNotBlank() },
            tmdbId = id,
            mediaType = type,
            tmdbVote = root.optDouble("vote_average").takeIf { it > 0 },
            tmdbVotes = root.optInt("vote_count"),
            imdbId = imdbId,
            imdbRating = imdbRating,
            anilistScore = anilistScore,
            backdrop = backdrop,
            logo = logo,
            overview = root.optString("overview").takeIf { it.isNotBlank() },
            cast = cast,
            trailer = trailer,
            similar = similar,
        )
    }

    // anilist id -> MAL id
    internal suspend fun anilistMalId(id: Int): Int? = withContext(Dispatchers.IO) {
        // Not cached. Network or parse failures, and a missing or zero idMal, all give null.
        val query = """
            query (${'$'}id: Int) {
                Media(id: ${'$'}id) { idMal }
            }
        """.trimIndent()
        runCatching {
            val body = JSONObject().put("query", query).put("variables", JSONObject().put("id", id))
                .toString().toRequestBody("application/json".toMediaType())
            app.baseClient.newCall(Request.Builder().url(anilistBase).post(body).build()).execute()
                .use { JSONObject(it.body.string()) }
        }.getOrNull()?.optJSONObject("data")?.optJSONObject("Media")?.optInt("idMal")?.takeIf { it > 0 }
    }

    // cached anilist media object for an anime title
    internal suspend fun anilistMedia(title: String): JSONObject? =
        cached(cacheKey("anilist3", title)) {
            // The cache key differs from anilistAdult's, and only the Media object is stored. A
            // response with no Media is stored as a miss for the week.
            val query = """
                query (${'$'}search: String) {
                    Media(search: ${'$'}search, type: ANIME, sort: SEARCH_MATCH) { id idMal averageScore isAdult }
                }
            """.trimIndent()
            val body = JSONObject().put("query", query).put("variables", JSONObject().put("search", title))
                .toString().toRequestBody("application/json".toMediaType())
            app.baseClient.newCall(Request.Builder().url(anilistBase).post(body).build()).execute()
                .use { JSONObject(it.body.string()) }
                .optJSONObject("data")?.optJSONObject("Media")
        }

    /**
     * seasons maps season number to episode count. lastSeason and lastEpisode are 0 when TMDB
     * reports no last episode.
     */
    data class Aired(
        val seasons: Map<Int, Int>,
        // last aired episode of the show and its air date
        val lastSeason: Int, val lastEpisode: Int,
        val lastAirDate: String?,
    )

    // everything the player's info sheet/backdrop shows, all best-effort
    data class Info(
        val title: String? = null,
        val tmdbId: Int? = null,
        val mediaType: String? = null,
        val tmdbVote: Double? = null,
        val tmdbVotes: Int? = null,
        val imdbId: String? = null,
        val imdbRating: Double? = null,
        val anilistScore: Double? = null,
        val backdrop: String? = null,
        val logo: String? = null,
        val overview: String? = null,
        val contentRating: String? = null,
        val cast: List<Person> = emptyList(),
        val trailer: String? = null,
        val similar: List<Similar> = emptyList(),
    )

    /**
     * role and photo are null when TMDB gives no character or profile image.
     */
    data class Person(val name: String, val role: String?, val photo: String?)

    /**
     * tmdbId defaults to 0 and tv to false when not given.
     */
    data class Similar(
        val title: String,
        val year: Int?,
        val poster: String?,
        val vote: Double?,
        val tmdbId: Int = 0,
        val tv: Boolean = false,
    )
}
