/*
 * Searches Cinemeta for the request as series or non-series, and any failure gives an empty list.
 */
package io.github.zenvevio.cloudstream

internal suspend fun cinemetaOrEmpty(request: String, series: Boolean): List<Discover.Title> =
    runCatching { AskAi.cinemetaSearch(request, series) }.getOrDefault(emptyList())
