/*
 * Searches AniList for the anime that best matches a title and returns its Media object. That
 * object holds idMal, averageScore, bannerImage, a plain-text description and the romaji and
 * English titles. A non-2xx reply or missing data gives null.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.app
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private suspend fun anilistMedia(title: String): JSONObject? {
    val query = JSONObject()
        .put("query", "query(\$s:String){Media(search:\$s,type:ANIME){idMal averageScore " +
                "bannerImage description(asHtml:false) title{romaji english}}}")
        .put("variables", JSONObject().put("s", title)).toString()
    val req = Request.Builder().url(Metadata.anilistBase)
        .post(query.toRequestBody("application/json".toMediaType()))
        .header("Accept", "application/json").build()
    return app.baseClient.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) return@use null
        JSONObject(resp.body.string()).optJSONObject("data")?.optJSONObject("Media")
    }
}
