/*
 * Turns a free-text request for something to watch into a list of catalogue titles. A chat model
 * is asked for candidate titles first, and a Wikipedia search is used when that yields nothing
 * that resolves. Each candidate goes through resolve, which tries TMDB when configured and then
 * Cinemeta. The pick helper scores search hits by normalised name and year, so both sources are
 * judged by the same rules. The object keeps no state between calls; all parsing tolerates
 * malformed or partial JSON by dropping the bad entries.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.Score
import com.elvarex.cloudstream3.TvType
import com.elvarex.cloudstream3.amap
import com.elvarex.cloudstream3.app
import java.net.URLEncoder
import java.text.Normalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * "Ask" a chat model (pollinations.ai, OpenAI-compatible endpoint with
 * `model=openai`) for films and shows matching a request.
 *
 * Every suggested title is resolved against TMDB/Cinemeta metadata; titles
 * that cannot be found there resolve to nothing.
 */
object AskAi {

    /** Everything we could determine about a requested title. */
    data class Wanted(
        val title: String,
        val year: Int?,
        /** Original title, when it differs from [title]. */
        val original: String?,
        /** Movie (false) / series (true); null when the request did not say. */
        val series: Boolean?,
    )

    /** What to show, and whether it came from the model or the Wikipedia plan B. */
    data class Answer(val titles: List<Discover.Title>, val byAi: Boolean)

    /**
     * Chat endpoint that takes a JSON body; the plain-text fallback in suggest uses another path
     * on the same host.
     */
    private val aiBase get() = System.getProperty("cs.ai") ?: "https://text.pollinations.ai"
    private val SUGGEST get() = "$aiBase/openai"
    private val wikipediaBase get() = System.getProperty("cs.wikipedia") ?: "https://en.wikipedia.org"

    /**
     * Sent as the system message to the chat endpoint and prepended to the request on the text
     * endpoint; the JSON shape it asks for is what parse reads.
     */
    private val prompt = """
        You are a film and TV expert. The user either describes a specific film or show they are trying to
        remember (its plot, characters, a scene) or says what kind of thing they want to watch. Think about films and shows
        from every country (Hollywood, India, Korea, Japan, Europe…). If they describe a specific one, put the titles whose plot
        really matches first; then add similar ones. Reply with ONLY a JSON array of 15 real, existing titles, best match first,
        no other text: [{"title":"English title","original":"original title if different","year":2014,"type":"movie"|"series"}].
    """.trimIndent()

    /**
     * Runs on the IO dispatcher because every step does network calls. Any failure in suggest
     * becomes an empty list, so the Wikipedia path runs both when the model is unreachable and
     * when none of its titles resolve.
     */
    suspend fun ask(request: String): Answer = withContext(Dispatchers.IO) {
        val ai = runCatching { suggest(request) }.getOrNull().orEmpty()
        if (ai.isNotEmpty()) {
            // Candidates resolve concurrently; distinctBy drops the same title (its url; id is null
            // on these cards) reached through two different suggested titles, keeping the first.
            val resolved = ai.amap { resolve(it) }.filterNotNull().distinctBy { it.url }
            if (resolved.isNotEmpty()) return@withContext Answer(resolved, byAi = true)
        }
        // Plan B: Wikipedia search (no key).
        val wiki = runCatching { wikipedia(request) }.getOrNull().orEmpty()
            .amap { resolve(it) }.filterNotNull().distinctBy { it.url }
        // byAi is false here even when the Wikipedia list is empty.
        Answer(wiki, byAi = false)
    }

    /** Rough detector for "describe a film" requests (vs genre/mood). */
    internal fun describesPlot(request: String): Boolean {
        // Both conditions must hold. "the movie where a man is stranded on Mars" has "where" and 9
        // words, so it is true; "films about dogs" has "about" but only 3 words, so it is false.
        val plotWords = Regex(
            "\\b(in which|where|about|story|plot|who|whose|that has|scene|ends with|"
                + "remember|named|called)\\b",
            RegexOption.IGNORE_CASE,
        )
        return plotWords.containsMatchIn(request) &&
            request.trim().split(Regex("\\s+")).size >= 6
    }

    /** Wikipedia full-text search restricted to film/TV infobox pages. */
    internal suspend fun wikipedia(request: String): List<Wanted> {
        suspend fun hits(template: String): List<String> {
            // The request is capped at 250 characters, and hastemplate limits hits to pages that
            // use the given infobox template.
            val srsearch = URLEncoder.encode(
                "${request.take(250)} hastemplate:\"$template\"", "UTF-8")
            val body = app.get(
                "$wikipediaBase/w/api.php?action=query&list=search&format=json" +
                    "&srlimit=8&srsearch=$srsearch",
                headers = mapOf("User-Agent" to "StreamGoat/1.0 (film search)"),
                timeout = 20L,
            ).text
            // A reply without query.search (for example an error object) yields no hits rather
            // than throwing.
            val arr = JSONObject(body).optJSONObject("query")
                ?.optJSONArray("search") ?: return emptyList()
            return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("title") }
        }

        // Each template search fails independently, so a failed film search still leaves the
        // television results.
        val movies = runCatching { hits("Infobox film") }.getOrNull().orEmpty().map { it to false }
        val tv = runCatching { hits("Infobox television") }.getOrNull().orEmpty().map { it to true }
        // Up to 6 film pages, then up to 3 series pages.
        return (movies.take(6) + tv.take(3)).mapNotNull { (page, series) ->
            wikiTitle(page, series)
        }
    }

    /** "Title (film)" / "Title (2020 film)" / "Title (TV series)" → a clean title. */
    internal fun wikiTitle(title: String, series: Boolean): Wanted? {
        // Captures only a trailing parenthetical. "Inception (2010 film)" gives title "Inception"
        // and hint "2010 film"; a page name with no parentheses has no match and stays whole with
        // an empty hint.
        val match = Regex("^(.*?)\\s*\\(([^)]*)\\)\\s*$").find(title)
        val title = (match?.groupValues?.get(1) ?: title).trim()
        if (title.isBlank()) return null
        val hint = (match?.groupValues?.get(2) ?: "").lowercase()
        // From the hint "2010 film" this finds 2010; a hint with no 19xx or 20xx year leaves year
        // null.
        val year = Regex("(19|20)\\d{2}").find(hint)?.value?.toIntOrNull()
        // Prefer the kind the search was scoped to, but the parenthetical
        // sometimes argues otherwise ("(TV series)" under an infobox-film hit).
        val isSeries = when {
            "film" in hint -> false
            "series" in hint || "tv" in hint -> true
            else -> series
        }
        return Wanted(title, year, original = null, series = isSeries)
    }

    /**
     * Returns an empty list when both endpoints fail; exceptions from parsing the reply are caught
     * on the chat path.
     */
    internal suspend fun suggest(request: String): List<Wanted> {
        val body = JSONObject()
            .put("model", "openai")
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", prompt))
                .put(JSONObject().put("role", "user").put("content", request.take(500))))
            .put("referrer", "streamgoat")

        // Try the OpenAI-compatible endpoint first...
        val viaOpenAi = runCatching {
            app.post(
                SUGGEST,
                headers = mapOf("Content-Type" to "application/json"),
                requestBody = body.toString()
                    .toRequestBody("application/json".toMediaType()),
                timeout = 40L,
            ).text
        }.getOrNull()?.let { raw ->
            runCatching {
                // Reads choices[0].message.content; a reply of any other shape becomes null and
                // sends control to the text endpoint.
                JSONObject(raw).getJSONArray("choices").getJSONObject(0)
                    .getJSONObject("message").getString("content")
            }.getOrNull()
        }
        // Once the chat endpoint gives content, its parse result is returned even when that result
        // is empty.
        if (viaOpenAi != null) return parse(viaOpenAi)

        // ...then the plain text endpoint.
        val viaText = runCatching {
            // The request is cut to 300 characters here because the whole prompt travels in the
            // URL path.
            val full = "$prompt\nUser: ${request.take(300)}"
            // URLEncoder encodes spaces as "+", which is only a space in query strings, so they
            // are rewritten to %20 for the path.
            app.get(
                "$aiBase/" +
                    URLEncoder.encode(full, "UTF-8").replace("+", "%20"),
                timeout = 40L,
            ).text
        }.getOrNull() ?: return emptyList()
        return parse(viaText)
    }

    internal fun parse(text: String): List<Wanted> {
        // Slicing from the first '[' to the last ']' skips prose or code fences around the array.
        // With no bracket pair it returns empty.
        val start = text.indexOf('[')
        val end = text.lastIndexOf(']')
        if (start < 0 || end <= start) return emptyList()
        val arr = runCatching { JSONArray(text.substring(start, end + 1)) }.getOrNull()
            ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i) }.mapNotNull { o ->
            val title = o.optString("title").ifBlank { o.optString("name") }.trim()
            if (title.isBlank()) return@mapNotNull null
            val type = o.optString("type").lowercase()
            Wanted(
                title = title,
                year = o.optString("year").take(4).toIntOrNull(),
                original = o.optString("original").trim().takeIf {
                    it.isNotBlank() && it != title
                },
                series = when {
                    "ser" in type || "tv" in type || "show" in type -> true
                    "movie" in type || "film" in type -> false
                    else -> null
                },
            )
        }.take(15)
    }

    /**
     * Resolve one requested title to a playable [Discover.Title].
     * Null when nothing matching is found.
     */
    internal suspend fun resolve(w: Wanted): Discover.Title? {
        // TMDB first, when it is configured.
        if (Metadata.hasTmdb) tmdb(w)?.let { return it }

        // An unknown kind searches movies before series.
        val direction = when (w.series) {
            true -> listOf(true)
            false -> listOf(false)
            null -> listOf(false, true)
        }
        // The original title is tried only after the English title fails in every direction; the
        // first pick wins.
        for (query in listOfNotNull(w.title, w.original)) {
            for (series in direction) {
                // A failed Cinemeta call counts as no hits, so the loop goes on to the next
                // combination.
                val hits = runCatching { cinemetaSearch(query, series) }
                    .getOrDefault(emptyList())
                pick(hits, query, w.year)?.let { return it }
            }
        }
        return null
    }

    private fun pick(hits: List<Discover.Title>, query: String, year: Int?): Discover.Title? {
        // Three tiers in order: exact normalised name, then containment either way, then same year
        // only.
        val q = norm(query)
        // Exact name, and the year agrees when we have one.
        hits.firstOrNull { q.isNotEmpty() && norm(it.name) == q && yearOk(year, it) }?.let { return it }
        // The length checks stop names or queries of two or fewer normalised characters from
        // matching inside almost any other string.
        hits.firstOrNull {
            val n = norm(it.name)
            (n.contains(q) || q.contains(n)) && n.length > 2 && q.length > 2 && yearOk(year, it)
        }?.let { return it }
        // Otherwise the first hit from exactly that year.
        return if (year != null) hits.firstOrNull { it.year == year } else null
    }

    /**
     * Allows one year either way, so a query for 2014 accepts 2013 to 2015; a missing year on
     * either side always passes.
     */
    private fun yearOk(year: Int?, t: Discover.Title): Boolean =
        year == null || t.year == null || kotlin.math.abs(t.year - year) <= 1

    private fun tmdb(w: Wanted): Discover.Title? {
        // The kind picks the endpoint, and an unknown kind searches across media types.
        val path = when (w.series) {
            true -> "/search/tv"
            false -> "/search/movie"
            null -> "/search/multi"
        }
        for (query in listOfNotNull(w.title, w.original)) {
            val page = Metadata.tmdbGet(
                path,
                buildMap {
                    put("query", query)
                }.let {
                    // Series searches filter by first-air year; movie and multi searches send the
                    // year as "year".
                    if (w.year != null && w.series == true)
                        it + ("first_air_date_year" to w.year.toString())
                    else if (w.year != null) it + ("year" to w.year.toString())
                    else it
                },
            ) ?: continue
            // Results from the movie and tv searches carry no media_type, which is why a blank
            // type is kept.
            val hits = page.optJSONArray("results")
                ?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } }
                .orEmpty()
                // /search/multi also returns people and collections.
                .filter { it.optString("media_type").let { t -> t.isBlank() || t == "movie" || t == "tv" } }
                .mapNotNull { Discover.parseTmdb(it, w.series == true) }
            pick(hits, query, w.year)?.let { return it }
            // With a year in the query, fall back to the first result.
            if (w.year != null) hits.firstOrNull()?.let { return it }
        }
        return null
    }

    /** Cinemeta search mapped to the same [Discover.Title] shape. */
    internal suspend fun cinemetaSearch(query: String, series: Boolean): List<Discover.Title> {
        val type = if (series) "series" else "movie"
        // The query is capped at 100 characters and goes into the path, hence %20 instead of "+".
        val q = URLEncoder.encode(query.take(100), "UTF-8").replace("+", "%20")
        val body = app.get(
            "${Metadata.cinemetaBase}/catalog/$type/top/search=$q.json",
            timeout = 20L,
        ).text
        val arr = JSONObject(body).optJSONArray("metas") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.mapNotNull { o ->
            val id = o.optString("imdb_id").ifBlank { o.optString("id") }
            // Only IMDb-style ids starting with "tt" are kept, because the id becomes the
            // "discover:" url.
            if (!id.startsWith("tt")) return@mapNotNull null
            val name = o.optString("name").ifBlank { return@mapNotNull null }
            Discover.Title(
                name = name,
                url = "discover:$id",
                type = if (series) TvType.TvSeries else TvType.Movie,
                posterUrl = o.optString("poster").ifBlank {
                    "https://images.metahub.space/poster/medium/$id/img"
                },
                score = o.optString("imdbRating").toDoubleOrNull()?.let { Score.from(it, 10) },
                year = o.optString("releaseInfo").take(4).toIntOrNull(),
                overview = o.optString("description").takeIf { it.isNotBlank() },
            )
        }
    }

    /**
     * NFD splits accented letters into base letter plus mark, so the mark is removed with the
     * other non-alphanumerics. "The Amélie!" normalises to "amelie", letting titles with and
     * without a leading "The" match.
     */
    private fun norm(s: String) = s.lowercase()
        .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
        .replace(Regex("^the |[^a-z0-9]"), "")
}
