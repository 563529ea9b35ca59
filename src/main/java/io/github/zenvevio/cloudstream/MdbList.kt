/*
 * Turns configured MDBList sources into hub rows. check() first gathers download targets. Each
 * public list link is rewritten to its JSON url by publicJson and named by nameOf, and with an API
 * key the user's own lists are fetched from the index and added. Every target is then downloaded
 * concurrently, parsed by parseItems, cut to sixty entries and mapped to search results, while
 * each failure becomes a Result carrying a message. rows() wraps check() in a one-hour cache keyed
 * on the current settings, and browse() with parseLists serves the public directory picker on its
 * own.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.SearchResponse
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.app
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * MDBList lists as hub rows.
 *
 * Two ways in:
 *
 * 1. Paste a public list link and it is read through MDBList's public JSON endpoint
 *    (`https://mdblist.com/lists/{user}/{slug}/json`), which needs no key.
 * 2. Add a free API key to load your own lists and to browse the public list directory.
 *
 * Titles are resolved through Cinemeta when it is available; otherwise each title's `url` is
 * `discover:` + IMDb id. Each list is previewed by its first 60 movies/shows only and the whole
 * set is cached for an hour.
 */
object MdbList {
    /** A ready-to-render row: one MDBList list. */
    data class Row(val title: String, val items: List<SearchResponse>)

    /** What happened with one source: its row, or the problem that kept it from loading. */
    data class Result(val name: String, val row: Row?, val problem: String?)

    /**
     * Holds the settings key, the time the rows were stored in epoch milliseconds, and the rows.
     * It is shared by every rows() call and replaced only when a load yields at least one row.
     */
    private var cache: Triple<String, Long, List<Row>>? = null
    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms.
     */
    private const val CACHE_MS = 60 * 60 * 1000L

    /** The API and the site's public JSON; the setting `cs.mdblist` points both at one server. */
    private val apiBase get() = System.getProperty("cs.mdblist") ?: "https://api.mdblist.com"
    private val siteBase get() = System.getProperty("cs.mdblist") ?: "https://mdblist.com"

    /** The lists to show as hub rows — cached for an hour; `check()` is the uncached version. */
    suspend fun rows(force: Boolean = false): List<Row> = withContext(Dispatchers.IO) {
        // The trimmed key and every link are joined, so any change to either misses the cache; for
        // example, links [a, b] with key k give "k|a|b".
        val key = Settings.mdblistKey.trim() + "|" + Settings.mdblistLinks.joinToString("|")
        // Cached rows are returned only when force is false, the key matches and less than
        // CACHE_MS has passed since they were stored.
        cache?.takeIf { !force && it.first == key && System.currentTimeMillis() - it.second < CACHE_MS }
            ?.let { return@withContext it.third }
        // Problem entries are dropped here, so only lists that produced a row are shown.
        val rows = check().mapNotNull { it.row }
        // An empty outcome is not cached, so the next call retries instead of serving nothing for
        // an hour.
        if (rows.isNotEmpty()) cache = Triple(key, System.currentTimeMillis(), rows)
        rows
    }

    /**
     * Load every configured list and report what happened with each one.
     */
    suspend fun check(): List<Result> = withContext(Dispatchers.IO) {
        // Blank entries are discarded, so a stray empty line in the settings does not count as a
        // link.
        val links = Settings.mdblistLinks.map(String::trim).filter(String::isNotEmpty)
        val key = Settings.mdblistKey.trim()
        // With neither source there is nothing to fetch, and a single explanatory Result is
        // returned instead of an empty list.
        if (links.isEmpty() && key.isEmpty()) {
            return@withContext listOf(
                Result("MDBList", null, "No list link or API key added yet."),
            )
        }
        // Cinemeta, if present, resolves the titles; it is looked up once and shared by every list.
        val api = Engine.providers().filterIsInstance<StremioApi>()
            .firstOrNull { it.name.contains("Cinemeta", ignoreCase = true) }
        // results collects problems found before any download, and targets collects what will be
        // downloaded: links in their order, followed by the API lists.
        val results = mutableListOf<Result>()
        val targets = mutableListOf<Pair<String, String>>() // display name to JSON url
        for (link in links) {
            val json = publicJson(link)
            // A link that the pattern in publicJson rejects is reported and skipped, never
            // fetched.
            if (json == null) {
                results += Result(
                    link,
                    null,
                    "Not a list link: it should look like https://mdblist.com/lists/user/list-name",
                )
                continue
            }
            targets += nameOf(link) to json
        }
        // Your own lists via the API.
        if (key.isNotEmpty()) {
            // Any failure while reading the user's list index, including malformed JSON, is caught
            // and reported as one Result, so public links still load.
            try {
                val idx = app.get("$apiBase/lists/user?apikey=$key", timeout = 15L)
                if (!idx.isSuccessful) {
                    throw IllegalStateException(
                        "MDBList answered ${idx.code}" +
                            if (idx.code == 401 || idx.code == 403) " (check the API key)" else "",
                    )
                }
                // The index is read as a JSON array of list objects, and each id becomes an items
                // url that carries the key.
                val all = JSONArray(idx.text)
                if (all.length() == 0) {
                    results += Result("Your lists", null, "Your MDBList account has no lists yet.")
                }
                for (i in 0 until all.length()) {
                    // Entries that are not objects are skipped without a report.
                    val list = all.optJSONObject(i) ?: continue
                    targets += list.optString("name", "MDBList") to
                        "$apiBase/lists/${list.optLong("id")}/items?apikey=$key"
                }
            } catch (e: Throwable) {
                results += Result("Your lists (API key)", null, e.message ?: e.toString())
            }
        }
        // coroutineScope waits for every async download. Each download turns its own failure into
        // a Result, so one broken list does not cancel the others.
        coroutineScope {
            // awaitAll keeps the order of targets, and the earlier problem results are appended
            // after them.
            targets.map { (name, url) ->
                async {
                    runCatching {
                        val resp = app.get(url, timeout = 20L)
                        if (!resp.isSuccessful) {
                            val hint = if (resp.code == 404) " (no such list, or it's private)" else ""
                            throw IllegalStateException("MDBList answered ${resp.code}$hint")
                        }
                        // Only the first sixty deduplicated entries become search results.
                        val entries = parseItems(resp.text).take(60)
                        if (entries.isEmpty()) {
                            Result(name, null, "The list has no movies or shows with IMDb ids.")
                        } else {
                            // When Cinemeta is absent or titleFor gives null, a Discover.Title is
                            // built from the entry itself, with a blank title replaced by the IMDb
                            // id.
                            val items = entries.map { entry ->
                                api?.titleFor(entry.imdb, entry.series, entry.title, entry.year)
                                    ?: Discover.Title(
                                        entry.title.ifBlank { entry.imdb },
                                        "discover:${entry.imdb}",
                                        if (entry.series) TvType.TvSeries else TvType.Movie,
                                        "https://images.metahub.space/poster/medium/${entry.imdb}/img",
                                        null,
                                        entry.year,
                                        null,
                                    )
                            }
                            Result(name, Row(name, items), null)
                        }
                    }.getOrElse { e ->
                        Result(name, null, "Couldn't load it: ${e.message ?: e.javaClass.simpleName}")
                    }
                }
            }.awaitAll()
        } + results
    }

    /** A list from the public directory, for the picker. */
    data class ListInfo(
        val name: String,
        val user: String,
        val slug: String,
        val items: Int,
        val likes: Int,
        val private: Boolean = false,
    ) {
        /** The shareable link — the form `publicJson()` understands. */
        val link get() = "https://mdblist.com/lists/$user/$slug"
    }

    /**
     * The directory: top lists (no query) or a search, through MDBList's API with the user's own key.
     */
    suspend fun browse(query: String = ""): List<ListInfo> = withContext(Dispatchers.IO) {
        val key = Settings.mdblistKey.trim()
        // require throws IllegalArgumentException with this message when no key is set, before any
        // request is made.
        require(key.isNotEmpty()) { "Add your free MDBList API key above first." }
        // "Load my lists" passes the key itself: the key's own lists, private ones too.
        val url = if (query.trim() == key) "$apiBase/lists/user?apikey=$key" else if (query.isBlank()) {
            "$apiBase/lists/top?apikey=$key"
        } else {
            // The query is URL-encoded so spaces and symbols survive the request; blank queries go
            // to the top-lists endpoint instead.
            val q = URLEncoder.encode(query.trim(), "UTF-8")
            "$apiBase/lists/search?query=$q&apikey=$key"
        }
        val resp = app.get(url, timeout = 20L)
        if (!resp.isSuccessful) {
            throw IllegalStateException(
                "MDBList answered ${resp.code}" +
                    if (resp.code == 401 || resp.code == 403) " (check the API key)" else "",
            )
        }
        parseLists(resp.text)
    }

    /** Reads a JSON array of lists; entries without a user name or slug are skipped. */
    internal fun parseLists(text: String): List<ListInfo> {
        // An empty body is treated as an empty array rather than a parse error.
        val trimmed = text.trim().ifEmpty { "[]" }
        val arr = JSONArray(trimmed)
        return (0 until arr.length()).mapNotNull { i ->
            val obj = arr.optJSONObject(i) ?: return@mapNotNull null
            // The slug fallback for the name is evaluated before the name is read, so a blank slug
            // skips the entry whatever its name.
            ListInfo(
                name = obj.optString("name", obj.optString("slug").ifBlank { return@mapNotNull null }),
                user = obj.optString("user_name").takeIf { it.isNotBlank() } ?: return@mapNotNull null,
                slug = obj.optString("slug").takeIf { it.isNotBlank() } ?: return@mapNotNull null,
                items = obj.optInt("items"),
                likes = obj.optInt("likes"),
                private = obj.optBoolean("private"),
            )
        }
    }

    /** mdblist.com/lists/{user}/{slug} → its public JSON url. */
    internal fun publicJson(link: String): String? {
        val m = Regex("""mdblist\.com/lists/([^/?#]+)/([^/?#]+)""").find(link.trim()) ?: return null
        return "$siteBase/lists/${m.groupValues[1]}/${m.groupValues[2]}/json"
    }

    /**
     * One parsed list entry: imdb always starts with "tt", and year is null when neither year
     * field is positive.
     */
    data class Item(val title: String, val imdb: String, val series: Boolean, val year: Int?)

    /** A display name from the link's slug: dashes become spaces, first letter capitalised. */
    internal fun nameOf(link: String): String =
        Regex("""/lists/[^/]+/([^/?#]+)""").find(link)?.groupValues?.get(1)
            ?.replace('-', ' ')?.replaceFirstChar { it.uppercase() } ?: "MDBList"

    /**
     * Accepts a bare array, `{movies, shows}`, or `{items}`.
     * Only entries carrying an IMDb id are kept, each id once.
     */
    internal fun parseItems(text: String): List<Item> {
        val trimmed = text.trim()
        val arrays = mutableListOf<JSONArray>()
        // A body starting with "[" is a bare array. Anything else is parsed as an object whose
        // movies, shows and items arrays are all read, in that order.
        if (trimmed.startsWith("[")) {
            arrays += JSONArray(trimmed)
        } else {
            val obj = JSONObject(trimmed)
            obj.optJSONArray("movies")?.let { arrays += it }
            obj.optJSONArray("shows")?.let { arrays += it }
            obj.optJSONArray("items")?.let { arrays += it }
        }
        val items = arrays.flatMap { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val entry = arr.optJSONObject(i) ?: return@mapNotNull null
                // The id comes from imdb_id, or else from the nested ids.imdb.
                val imdb = entry.optString("imdb_id").ifBlank { entry.optJSONObject("ids")?.optString("imdb") ?: "" }
                // Entries without an id, or with one not beginning "tt", are skipped.
                if (!imdb.startsWith("tt")) return@mapNotNull null
                // series is true only when mediatype or type is show, series or tv; every other
                // value counts as a movie.
                val kind = entry.optString("mediatype").ifBlank { entry.optString("type") }
                Item(
                    title = entry.optString("title"),
                    imdb = imdb,
                    series = kind == "show" || kind == "series" || kind == "tv",
                    year = entry.optInt("release_year").takeIf { it > 0 } ?: entry.optInt("year").takeIf { it > 0 },
                )
            }
        }
        // distinctBy keeps the first occurrence, so a title found in both movies and items stays
        // once, at its first position.
        return items.distinctBy { it.imdb }
    }
}
