/*
 * Reports whether a title has an adult TMDB match, storing a per-title verdict through cached.
 */
package io.github.zenvevio.cloudstream

import kotlinx.coroutines.sync.withPermit
import org.json.JSONObject

/** TMDB adult check for a title via /search/multi with include_adult.
 *  Gated by tmdbAdultGate and cached; fails open. */
internal suspend fun Metadata.adultOnTmdb(title: String): Boolean {
    // Without TMDB access the check returns false.
    if (!hasTmdb) return false
    val clean = cleanTitle(title).first
    if (clean.length < 2) return false
    val r = tmdbAdultGate.withPermit {
        runCatching {
            cached(cacheKey("tmdbAdult", clean)) {
                val json = tmdb("/search/multi",
                    mapOf("query" to clean, "include_adult" to "true")) ?: return@cached null
                JSONObject().put("adult", tmdbAdultMatch(json, clean)) // false cached too
            }
        }.getOrNull()
    }
    // Exceptions or a failed tmdb call yield false.
    return r?.optBoolean("adult") ?: false
}
