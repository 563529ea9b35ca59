/*
 * Runs the Cinemeta search twice in parallel, once for non-series and once for series.
 */
package io.github.zenvevio.cloudstream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private suspend fun CoroutineScope.cinemetaAll(request: String): List<List<Discover.Title>> =
    listOf(false, true).map { series ->
        async { cinemetaOrEmpty(request, series) }
    }.awaitAll()
