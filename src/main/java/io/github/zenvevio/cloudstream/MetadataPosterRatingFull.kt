package io.github.zenvevio.cloudstream

import org.json.JSONObject

/**
 * Full TMDB details for the matched item, or null.
 */
private suspend fun metadataPosterRatingFull(chosen: Pair<String, Int?>): JSONObject? =
    Metadata.tmdb("/${chosen.first}/${chosen.second}", mapOf("language" to Metadata.language))
