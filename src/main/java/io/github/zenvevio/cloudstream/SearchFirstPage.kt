package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.SearchResponse

/** One provider's first page of matches. */
internal suspend fun searchFirstPage(api: MainAPI, query: String): List<SearchResponse> =
    api.search(query, 1)?.items ?: emptyList()
