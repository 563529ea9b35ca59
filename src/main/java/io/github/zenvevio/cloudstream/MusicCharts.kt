/*
 * Builds a list of music charts from public JSON feeds and caches each chart as a small
 * tab-separated file in app storage. load works out the region, then starts one coroutine per
 * chart key. Each key goes through cached, which either reads a fresh cache file or calls fetch.
 * fetch routes on the key's prefix to a source, and that source's parser turns every entry into a
 * track whose id is a ytsearch: query. A chart that fails or comes back empty is dropped on its
 * own, and App.context must be ready before load runs, since the cache directory reads it.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.app
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Keyless, region-aware music charts.
 *
 *  - Country charts: Apple Marketing Tools "most-played songs" chart for the region.
 *  - Language charts: the Deezer playlist found by searching "top <language>"; if that gives
 *    too few tracks, a music search for "top <language> songs"; failing that, the Apple chart
 *    of the language's country.
 *  - World chart: Deezer's global track chart. */
object MusicCharts {

    /** Display name -> ISO-3166 country code whose chart stands in for that language. */
    val languages: LinkedHashMap<String, String> = linkedMapOf(
        "English" to "us", "Urdu" to "pk", "Hindi" to "in", "Punjabi" to "in", "Arabic" to "sa",
        "Spanish" to "es", "Portuguese" to "br", "French" to "fr", "Turkish" to "tr",
        "Bengali" to "bd", "Tamil" to "in", "Telugu" to "in", "Indonesian" to "id", "Korean" to "kr",
        "Japanese" to "jp", "German" to "de", "Italian" to "it", "Persian" to "ae",
        "Malay" to "my", "Filipino" to "ph", "Russian" to "ru", "Swahili" to "ke",
        "Croatian" to "hr", "Serbian" to "rs",
    )

    /**
     * key is the spec key, such as "country:us", and it also names the chart's cache file.
     */
    data class Chart(val key: String, val title: String, val tracks: List<Music.Track>)

    /**
     * Resolved on every access, creating the directory when needed.
     */
    private val dir: File
        get() = File(App.context.filesDir, "music-charts").apply { mkdirs() }

    /** Every chart worth showing: the region's own chart first, then one per ticked language,
     *  then world — each loaded in parallel, each cached 24 h independently (a dead source just
     *  loses its own row, never the page). */
    suspend fun load(force: Boolean = false): List<Chart> = withContext(Dispatchers.IO) {
        // The region falls back from the setting to the device locale's country, then to "us"; a
        // blank setting on a device with locale en_GB gives "gb".
        val region = Settings.musicCountry.ifBlank { Locale.getDefault().country.lowercase() }
            .ifBlank { "us" }.lowercase()
        // The keys also serve as cache file names and as the tags fetch switches on, so their
        // prefixes must match fetch's branches.
        val specs = buildList {
            add("country:$region" to "Top in ${countryName(region)}")
            Settings.musicLanguages.forEach { add("lang:$it" to "Top $it") }
            add("world" to "Top worldwide")
        }
        coroutineScope {
            // Each chart catches its own failure and becomes null, so one failing source cannot
            // cancel its sibling coroutines; awaitAll returns results in spec order, so region,
            // languages and world keep their places.
            specs.map { (key, title) ->
                async { runCatching { Chart(key, title, cached(key, force)) }.getOrNull() }
            }.awaitAll().filterNotNull().filter { it.tracks.isNotEmpty() }
        }
    }

    /**
     * An unknown code gives a blank display name, so the upper-cased code is shown instead, e.g.
     * "xx" becomes "XX".
     */
    private fun countryName(cc: String): String =
        Locale("", cc.uppercase()).getDisplayCountry(Locale.ENGLISH).ifBlank { cc.uppercase() }

    private suspend fun cached(key: String, force: Boolean): List<Music.Track> {
        // Runs of non-alphanumeric characters become underscores, so "lang:Hindi" maps to
        // "lang_Hindi-2.tsv".
        val file = File(dir, "${key.replace(Regex("[^a-zA-Z0-9]+"), "_")}-2.tsv")
        // Fresh means the file was modified within the last 86,400,000 ms, which is 24 hours.
        val fresh = file.isFile && System.currentTimeMillis() - file.lastModified() < 24L * 3_600_000
        if (fresh && !force) return readTsv(file.readText())
        // Any fetch error becomes an empty list, so control falls through to the stale-file path
        // instead of throwing.
        val live = runCatching { fetch(key) }.getOrDefault(emptyList())
        // Only a non-empty result overwrites the cache; a failed write is ignored and the live
        // tracks are still returned.
        if (live.isNotEmpty()) { runCatching { file.writeText(toTsv(live)) }; return live }
        if (file.isFile) return readTsv(file.readText())  // outage: one stale chart beats none
        return emptyList()
    }

    private suspend fun fetch(key: String): List<Music.Track> = when {
        key.startsWith("country:") -> apple(key.removePrefix("country:"))
        key.startsWith("lang:") -> {
            // A language absent from languages falls back to the "us" chart; search results are
            // rebuilt through track so their ids match the other sources.
            val lang = key.removePrefix("lang:")
            // Deezer playlist first (needs at least 10 tracks); then a music search pass
            // (at least 8 tracks); the Apple chart of the language's country as the last resort.
            runCatching { deezerPlaylist("top $lang", lang) }.getOrNull()?.takeIf { it.size >= 10 }
                ?: runCatching { Music.search("top $lang songs") }.getOrNull()?.takeIf { it.size >= 8 }
                    ?.map { track(it.title, it.artist, it.thumbnail) }
                ?: apple(languages[lang] ?: "us")
        }
        else -> deezer("$deezerBase/chart/0/tracks?limit=50")
    }

    // The chart services' addresses; settings point them elsewhere (e.g. at a stand-in).
    private val appleBase get() = System.getProperty("cs.charts.apple") ?: "https://rss.applemarketingtools.com"
    private val deezerBase get() = System.getProperty("cs.charts.deezer") ?: "https://api.deezer.com"

    private suspend fun apple(cc: String): List<Music.Track> =
        parseApple(app.get("$appleBase/api/v2/$cc/music/most-played/50/songs.json",
            timeout = 15L).text)

    private suspend fun deezer(url: String): List<Music.Track> = parseDeezerTracks(app.get(url, timeout = 15L).text)

    private suspend fun deezerPlaylist(query: String, language: String): List<Music.Track> {
        val text = app.get("$deezerBase/search/playlist?q=" + URLEncoder.encode(query, "UTF-8") + "&limit=10",
            timeout = 15L).text
        // A response without a data array counts as no playlist found.
        val data = JSONObject(text).optJSONArray("data") ?: return emptyList()
        val playlists = List(data.length()) { data.getJSONObject(it) }
        val best = pickPlaylist(playlists, language) ?: return emptyList()
        // getLong throws when id is missing, and the caller's runCatching turns that into moving
        // on to the search pass.
        return deezer("$deezerBase/playlist/${best.getLong("id")}/tracks?limit=50")
    }

    /** Keep the playlists whose title names the language; take the one with the most tracks. */
    internal fun pickPlaylist(lists: List<JSONObject>, language: String): JSONObject? =
        lists.filter { it.optString("title").contains(language, ignoreCase = true) }
            .maxByOrNull { it.optInt("nb_tracks") }

    /** Chart tracks carry a `ytsearch:` query built from title and artist. */
    internal fun track(title: String, artist: String, art: String?) =
        Music.Track("ytsearch:$title $artist", title, artist, art, 0L)

    /**
     * Entries that are not objects or have a blank name are skipped, and the artwork's "100x100"
     * segment is swapped for "400x400", with blank artwork becoming null.
     */
    internal fun parseApple(text: String): List<Music.Track> {
        val results = JSONObject(text).optJSONObject("feed")?.optJSONArray("results") ?: return emptyList()
        return buildList {
            for (i in 0 until results.length()) {
                val r = results.optJSONObject(i) ?: continue
                val title = r.optString("name").takeIf { it.isNotBlank() } ?: continue
                add(track(title, r.optString("artistName"),
                    r.optString("artworkUrl100").takeIf { it.isNotBlank() }?.replace("100x100", "400x400")))
            }
        }
    }

    /**
     * A missing artist becomes an empty string, and a blank or missing cover_big becomes null.
     */
    internal fun parseDeezerTracks(text: String): List<Music.Track> {
        val data = JSONObject(text).optJSONArray("data") ?: return emptyList()
        return buildList {
            for (i in 0 until data.length()) {
                val t = data.optJSONObject(i) ?: continue
                val title = t.optString("title").takeIf { it.isNotBlank() } ?: continue
                add(track(title, t.optJSONObject("artist")?.optString("name").orEmpty(),
                    t.optJSONObject("album")?.optString("cover_big")?.takeIf { it.isNotBlank() }))
            }
        }
    }

    /**
     * Tabs and newlines inside fields become spaces, so each track stays one line of three
     * tab-separated fields; a null thumbnail is written as an empty field.
     */
    private fun toTsv(rows: List<Music.Track>) =
        rows.joinToString("\n") { listOf(it.title, it.artist, it.thumbnail ?: "").joinToString("\t") { f -> f.replace('\t', ' ').replace('\n', ' ') } }

    /**
     * Lines with fewer than two fields or a blank title are skipped, and an empty third field
     * reads back as null, mirroring toTsv; ids are rebuilt through track rather than stored.
     */
    private fun readTsv(text: String): List<Music.Track> = text.lineSequence().mapNotNull {
        val f = it.split('\t'); if (f.size < 2 || f[0].isBlank()) null else track(f[0], f[1], f.getOrNull(2)?.takeIf { s -> s.isNotBlank() })
    }.toList()
}
