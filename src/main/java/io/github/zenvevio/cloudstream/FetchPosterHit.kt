/*
 * Delegates the poster lookup unchanged to the TMDB search.
 */
package io.github.zenvevio.cloudstream

import org.json.JSONObject

internal suspend fun fetchPosterHit(
    title: String,
    year: Int?,
    type: String
): JSONObject? = Metadata.searchTmdb(title, year, type)
