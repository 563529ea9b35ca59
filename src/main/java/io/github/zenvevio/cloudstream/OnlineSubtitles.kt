/*
 * Builds subtitle lookups for a loaded title and matches provider language codes against what the
 * user wants. A Query is made from a LoadResponse by query and passed to search or resolveImdb,
 * and a chosen Result goes to download. All three switch to the IO dispatcher before calling their
 * worker functions. Language handling centres on languageName, which maps codes to English names;
 * matches compares a track's code with a comma-separated wish list using languageName, Locale and
 * the BIBLIOGRAPHIC table.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.app
import java.io.IOException
import org.json.JSONObject
import com.elvarex.cloudstream3.LoadResponse.Companion.imdbId
import com.elvarex.cloudstream3.imdbUrlToIdNullable
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.text.Normalizer
import java.util.Locale

/**
 * Fetches subtitles from the OpenSubtitles Stremio addon (v3), with Cinemeta
 * for metadata.
 *
 * [languageName] resolves the addon's language codes (`fre`, `ger`, ...) to
 * readable names.
 *
 * Addon hosts default to the public OpenSubtitles addon and the public Cinemeta
 * metadata service, and can be overridden through the system properties
 * `cs.subtitles.addon` and `cs.subtitles.meta`.
 */
object OnlineSubtitles {

    /**
     * Read through a getter rather than stored, so each access checks the system property again; a
     * property set at runtime takes effect on the next request, and the default host is used only
     * while it is unset.
     */
    private val subtitlesAddon: String
        get() = System.getProperty("cs.subtitles.addon") ?: "https://opensubtitles-v3.strem.io"

    /** Cinemeta, the Stremio metadata addon. */
    private val metaAddon: String
        get() = System.getProperty("cs.subtitles.meta") ?: "https://v3-cinemeta.strem.io"

    data class Query(
        val title: String,
        val year: Int?,
        val imdbId: String?,
        val season: Int?,
        val episode: Int?,
    ) {
        /**
         * Either field alone makes a series query, so a query with only an episode number still
         * counts as a series; a movie query has both null.
         */
        val isSeries: Boolean get() = season != null || episode != null
    }

    data class Result(val id: String, val url: String, val language: String) {
        /**
         * Computed on every read, not cached, so each access repeats the Locale lookups in
         * languageName.
         */
        val languageName: String get() = languageName(language)
    }

    /**
     * Builds a [Query] from a loaded module. The IMDb id comes from
     * [LoadResponse.imdbId] when it starts with `tt`, otherwise it is extracted
     * from the response's url.
     */
    fun query(response: LoadResponse, season: Int?, episode: Int?): Query {
        // runCatching guards the imdbId read. A thrown exception, a null, or an id not starting
        // with tt all fall back to parsing response.url, which may still yield null.
        val imdbId = runCatching { response.imdbId }.getOrNull()?.takeIf { it.startsWith("tt") }
            ?: imdbUrlToIdNullable(response.url)
        return Query(response.name, response.year, imdbId, season, episode)
    }

    /** Searches for subtitles matching [query] on the IO dispatcher. */
    suspend fun search(query: Query): List<Result> = withContext(Dispatchers.IO) {
        searchSubtitles(query)
    }

    /**
     * Like search, this runs the lookup on the IO dispatcher so the calling thread is not blocked.
     */
    suspend fun resolveImdb(query: Query): String? = withContext(Dispatchers.IO) {
        resolveImdbId(query)
    }

    /**
     * The caller receives the File only after the IO-dispatcher work completes.
     */
    suspend fun download(result: Result): File = withContext(Dispatchers.IO) {
        downloadSubtitle(result)
    }

    /** Asks the add-on for the title's subtitles, by its IMDb id (looked up first when missing). */
    private suspend fun searchSubtitles(query: Query): List<Result> {
        val imdb = query.imdbId ?: resolveImdbId(query) ?: return emptyList()
        val type = if (query.isSeries) "series" else "movie"
        val id = if (query.isSeries) "$imdb:${query.season ?: 1}:${query.episode ?: 1}" else imdb
        val res = app.get("$subtitlesAddon/subtitles/$type/$id.json", timeout = 20L)
        if (!res.isSuccessful) throw IOException("HTTP ${res.code}")
        val list = JSONObject(res.text).optJSONArray("subtitles") ?: return emptyList()
        return (0 until list.length()).mapNotNull { i ->
            list.optJSONObject(i)?.let { Result(it.optString("id"), it.optString("url"), it.optString("lang")) }
                ?.takeIf { it.url.isNotBlank() }
        }
    }

    /** The IMDb id of the title Cinemeta finds by name, within a year of the query's year when it has one. */
    private suspend fun resolveImdbId(query: Query): String? {
        val type = if (query.isSeries) "series" else "movie"
        val res = app.get("$metaAddon/catalog/$type/top/search=${encode(query.title)}.json", timeout = 20L)
        if (!res.isSuccessful) return null
        val metas = JSONObject(res.text).optJSONArray("metas") ?: return null
        val wanted = normalize(query.title)
        return (0 until metas.length()).mapNotNull { metas.optJSONObject(it) }.firstOrNull { m ->
            val year = m.optString("releaseInfo").take(4).toIntOrNull()
            normalize(m.optString("name")) == wanted &&
                (query.year == null || year == null || kotlin.math.abs(year - query.year) <= 1)
        }?.let { m -> m.optString("imdb_id").ifBlank { m.optString("id") }.takeIf { it.startsWith("tt") } }
    }

    /** Saves the subtitle to the cache's subtitles folder, named after its id. */
    private suspend fun downloadSubtitle(result: Result): File {
        val res = app.get(result.url, timeout = 30L)
        if (!res.isSuccessful) throw IOException("HTTP ${res.code}")
        val bytes = res.body.bytes()
        val ext = if (String(bytes, 0, minOf(16, bytes.size)).contains("WEBVTT")) "vtt" else "srt"
        val dir = File(App.context.cacheDir, "subtitles").apply { mkdirs() }
        return File(dir, "os-${result.id.ifBlank { result.url }.hashCode().toUInt()}-${result.language}.$ext")
            .also { it.writeBytes(bytes) }
    }

    /**
     * Maps two-letter codes to the three-letter forms the addon uses where they differ from
     * Locale's ISO-3 codes. For example, fr maps to fre while Locale gives fra, so in matches a
     * wish of fr also accepts a track tagged fre.
     */
    private val BIBLIOGRAPHIC = mapOf(
        "sr" to "scc", "mk" to "mac", "sq" to "alb", "hy" to "arm", "eu" to "baq",
        "my" to "bur", "zh" to "chi", "cs" to "cze", "nl" to "dut", "fr" to "fre",
        "ka" to "geo", "de" to "ger", "el" to "gre", "is" to "ice", "ms" to "may",
        "fa" to "per", "ro" to "rum", "sk" to "slo", "cy" to "wel", "hr" to "hrv",
        "bs" to "bos"
    )

    /**
     * URLEncoder uses form encoding, which writes spaces as plus signs. Swapping + for %20 gives
     * percent-encoded spaces. A literal plus was already encoded as %2B, so only spaces change.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /** Lowercase latin + digits, diacritics folded, everything else a space. */
    private fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}"), "")
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()

    /**
     * Resolves a provider-supplied language code (like `fre`) to an English
     * name. A few codes (`ze`, `bos`, ...) are resolved by hand; everything else
     * goes through [Locale], and a value it can't resolve is returned as is.
     */
    fun languageName(code: String): String {
        // Lowercasing makes the hand-mapped cases case-insensitive, so FRE and fre are handled
        // alike.
        val key = code.lowercase()
        when (key) {
            "ze" -> return "Chinese (bilingual)"
            "bos" -> return "Bosnian"
            "pob", "pt-br" -> return "Portuguese (Brazil)"
            "scc", "srp" -> return "Serbian"
            "chi", "zho" -> return "Chinese"
            "mac", "mkd" -> return "Macedonian"
            "hrv" -> return "Croatian"
        }
        // A display name that is blank or equal to the input code counts as unresolved, which
        // sends the lookup to the ISO-3 scan below.
        val locale = Locale.forLanguageTag(code)
        val name = locale.getDisplayLanguage(Locale.ENGLISH)
            .takeIf { it.isNotBlank() && it != code }
        // The fallback scans every two-letter ISO language for one whose three-letter code equals
        // the input. When nothing matches, the code itself is returned unchanged.
        return name ?: Locale.getISOLanguages()
            .firstOrNull { Locale(it).getISO3Language() == code.lowercase() }
            ?.let { Locale(it).getDisplayLanguage(Locale.ENGLISH) }
            ?: code
    }

    /**
     * True when a track's provider-supplied language tag refers to a language
     * the user wants. [wanted] can be a comma-separated list of codes or English
     * names. Each candidate is compared as written, by its ISO-639-2 code, by its
     * bibliographic code, and by canonical English name. A blank [wanted]
     * matches anything.
     */
    fun matches(code: String, wanted: String): Boolean {
        // A blank wish list accepts every track. A list of only commas and spaces leaves no
        // candidates and rejects every track.
        if (wanted.isBlank()) return true
        val rawL = code.trim().lowercase()
        val candidates = wanted.split(',')
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
        if (candidates.isEmpty()) return false
        // Each candidate is tried five ways. For example, wanted fr against track fre fails the
        // raw check and the ISO-3 check (fra) but passes through BIBLIOGRAPHIC. A wish written as
        // a name, such as french, passes when languageName of the track lowercases to it.
        // getISO3Language can throw for an unknown code, hence runCatching.
        return candidates.any { raw ->
            rawL == raw ||
                rawL == (runCatching { Locale(raw).getISO3Language() }.getOrNull()) ||
                rawL == BIBLIOGRAPHIC[raw] ||
                languageName(rawL).lowercase() == raw ||
                languageName(rawL).lowercase() == languageName(raw).lowercase()
        }
    }
}
