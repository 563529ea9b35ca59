/*
 * Groups the search results from one MainAPI with an optional error; error defaults to null.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SearchResponse

data class SearchBatch(
    val api: MainAPI,
    val results: List<SearchResponse>,
    val error: Throwable? = null,
)
