package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SearchResponse

// Fetches the first page of a provider's search results; empty when it returns none.
internal suspend fun searchBatchResults(api: MainAPI, query: String): List<SearchResponse> =
    api.search(query, 1)?.items ?: emptyList()
