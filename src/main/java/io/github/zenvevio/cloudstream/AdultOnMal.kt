/*
 * Answers whether a cleaned title has an adult MyAnimeList match, building a small JSON verdict
 * once per title through cached and returning its boolean.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.app
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/** Jikan (MyAnimeList) adult check: searches with sfw=false and flags the
 *  title when a result matches it. Requests are serialized through malGate
 *  and the verdict is cached. */
internal suspend fun Metadata.adultOnMal(clean: String): Boolean {
    val ck = cacheKey("malAdult", clean)
    // A null from cached, as on a non-success response, makes the function return false; a network
    // or JSON failure gives false too, and caches nothing.
    val r = try { cached(ck) {
        malGate.withLock {
            delay(400) // spaces out Jikan requests
            // The cs.jikan system property, when set, replaces the default API base.
            val base = System.getProperty("cs.jikan") ?: "https://api.jikan.moe/v4"
            val url = "$base/anime?sfw=false&limit=5&q=${URLEncoder.encode(clean, "UTF-8")}"
            app.baseClient.newCall(Request.Builder().url(url)
                .header("Accept", "application/json").build()).execute().use {
                if (!it.isSuccessful) return@cached null
                // Adult is true exactly when malAdultMatch finds a non-null match among the
                // results.
                JSONObject().put("adult", malAdultMatch(JSONObject(it.body.string()), clean) != null)
            }
        }
    } } catch (e: IOException) {
        null
    } catch (e: JSONException) {
        null
    } ?: return false
    return r.optBoolean("adult")
}
