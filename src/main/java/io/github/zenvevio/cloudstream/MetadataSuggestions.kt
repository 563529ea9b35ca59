/*
 * Returns up to eight title suggestions for a query, on the IO dispatcher. TMDB multi search is
 * used when Metadata.hasTmdb is set. Otherwise, or when TMDB yields no results array, the Cinemeta
 * movie and series catalogs are used. Any throwable gives an empty list.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.app
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun metadataSuggestions(query: String): List<String> = withContext(Dispatchers.IO) {
    val q = query.trim()
    // Queries under two characters after trimming return nothing without a network call.
    if (q.length < 2) return@withContext emptyList()
    try {
        if (Metadata.hasTmdb) {
            val json = Metadata.tmdb(
                "/search/multi",
                mapOf(
                    "query" to q,
                    "language" to Metadata.language,
                    "include_adult" to "false",
                ),
            )
            val results = json?.optJSONArray("results")
            // Without TMDB results, fall through to Cinemeta
            if (results != null) {
                val objects = (0 until results.length()).mapNotNull { results.optJSONObject(it) }
                val names = objects
                    .filter { it.optString("media_type") in setOf("movie", "tv") }
                    .map { it.optString("title").ifBlank { it.optString("name") } }
                // An empty results array still returns here, as an empty list; Cinemeta is tried
                // only when the array is missing.
                return@withContext names.filter { it.isNotBlank() }.distinct().take(8)
            }
        }

        val enc = URLEncoder.encode(q, "UTF-8").replace("+", "%20")
        val names = mutableListOf<String>()
        for (type in listOf("movie", "series")) {
            try {
                val json = JSONObject(
                    app.get(
                        "${Metadata.cinemetaBase}/catalog/$type/top/search=$enc.json",
                        timeout = 8,
                    ).text,
                )
                val metas = json.optJSONArray("metas") ?: continue
                for (i in 0 until metas.length()) {
                    val name = metas.optJSONObject(i)?.optString("name")
                    if (!name.isNullOrBlank()) names += name
                }
            } catch (e: Throwable) {
                // A failing catalog contributes no names
            }
        }
        // sortedBy is stable and false sorts first, so for "ali" the names "Alien" and "Aliens"
        // precede "The Alien" while keeping catalog order.
        names.sortedBy { !it.startsWith(q, ignoreCase = true) }.distinct().take(8)
    } catch (e: Throwable) {
        emptyList()
    }
}
