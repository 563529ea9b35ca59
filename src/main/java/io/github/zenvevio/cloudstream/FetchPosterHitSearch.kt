/*
 * Searches the Cinemeta catalog for a title and returns the first result whose normalized name
 * matches and whose year is close, or null.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.app

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal suspend fun fetchPosterHitSearch(
    scope: CoroutineScope,
    title: String,
    type: String,
    year: Int?
): JSONObject? {
    // Any failure, such as a network error or malformed JSON, becomes null through runCatching.
    return runCatching {
        val q = java.net.URLEncoder.encode(title, "UTF-8")
        val url = "${Metadata.cinemetaBase}/catalog/$type/top/search=$q.json"
        val metas = app.get(url, timeout = 8L)
            .let { JSONObject(it.text).optJSONArray("metas") }
            ?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) } }
            ?: return null
        // For year 2020, releaseInfo "2019-2021" gives 2019 and passes, "2018" fails, and an
        // unparsable value gives null, which passes.
        val norm = Metadata.normalize(title)
        // Same normalized name; the release year may be off by one or missing.
        metas.firstOrNull { m ->
            Metadata.normalize(m.optString("name")) == norm &&
                (year == null || m.optString("releaseInfo").take(4).toIntOrNull()
                    ?.let { kotlin.math.abs(it - year) <= 1 } != false)
        }
    }.getOrNull()
}
