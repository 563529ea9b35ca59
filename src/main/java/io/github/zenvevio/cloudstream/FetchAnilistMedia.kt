/*
 * Looks up an anime by title through an AniList GraphQL POST and returns its Media object,
 * carrying MAL id, average score, banner, plain-text description, titles, adult flag and genres.
 * It returns null on an unsuccessful response or when no Media comes back.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.app

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

internal fun fetchAnilistMedia(title: String): JSONObject? {
    // No isAdult filter is set here, so either kind can match, and isAdult is requested so callers
    // can check it.
    val query = "query(\$s:String){Media(search:\$s,type:ANIME){" +
        "idMal averageScore bannerImage " +
        "description(asHtml:false) title{romaji english native}" +
        " isAdult genres}}"
    val body = JSONObject()
        .put("query", query)
        .put("variables", JSONObject().put("s", title))
        .toString()
    val req = Request.Builder()
        .url(Metadata.anilistBase)
        .post(body.toRequestBody("application/json".toMediaType()))
        .header("Accept", "application/json")
        .build()
    return app.baseClient.newCall(req).execute().use { resp: Response ->
        if (!resp.isSuccessful) return null
        JSONObject(resp.body.string()).optJSONObject("data")?.optJSONObject("Media")
    }
}
