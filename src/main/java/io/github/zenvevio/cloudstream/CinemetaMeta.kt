/*
 * Fetches the Cinemeta meta object for a type and IMDb id, with a 15-second timeout; any error
 * yields null.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.app
import org.json.JSONObject

private suspend fun cinemetaMeta(type: String, imdb: String): JSONObject? =
    runCatching {
        val body = app.get("${Metadata.cinemetaBase}/meta/$type/$imdb.json", timeout = 15L).text
        JSONObject(body).optJSONObject("meta")
    }.getOrNull()
