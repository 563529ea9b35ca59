package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.SearchResponse
import org.json.JSONObject

/** Looks up a CloudStream SearchResponse on TMDB by its title, year and kind. */
private suspend fun metadataPosterRatingHit(title: String, year: Int?, item: SearchResponse): JSONObject? =
    Metadata.searchTmdb(title, year, Metadata.kindOf(item.type))
