/*
 * Asks AniList which MAL id belongs to an AniList media id by posting a GraphQL query to
 * Metadata.anilistBase. It reads data.Media.idMal from the reply and returns null on a non-2xx
 * status or missing data.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.app
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

private suspend fun anilistMalId(id: Int): Int? {
    val query = JSONObject()
        .put("query", "query(\$i:Int){Media(id:\$i){idMal}}")
        .put("variables", JSONObject().put("i", id)).toString()
    val req = Request.Builder().url(Metadata.anilistBase)
        .post(query.toRequestBody("application/json".toMediaType()))
        .header("Accept", "application/json").build()
    return app.baseClient.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) return@use null
        JSONObject(resp.body.string()).optJSONObject("data")?.optJSONObject("Media")?.let {
            // optInt gives 0 when idMal is absent or null, so any value of 0 or below becomes
            // null.
            val mal = it.optInt("idMal"); if (mal > 0) mal else null
        }
    }
}
