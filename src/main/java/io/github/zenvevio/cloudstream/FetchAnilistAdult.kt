/*
 * Searches AniList over GraphQL for an adult anime matching a title, and returns its Media object
 * with romaji, English and native titles plus synonyms, or null.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.app

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal fun fetchAnilistAdult(title: String): JSONObject? {
    val query = "query(\$s:String){Media(search:\$s,type:ANIME,isAdult:true){" +
        "title{romaji english native} synonyms}}"
    val body = JSONObject()
        .put("query", query)
        .put("variables", JSONObject().put("s", title))
        .toString()
    val req = Request.Builder().url(Metadata.anilistBase)
        .post(body.toRequestBody("application/json".toMediaType()))
        .header("Accept", "application/json").build()
    // The response is closed by use, and a non-success status returns null before the body is
    // read; a missing data or Media field also yields null.
    return app.baseClient.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) return null
        JSONObject(resp.body.string()).optJSONObject("data")?.optJSONObject("Media")
    }
}
