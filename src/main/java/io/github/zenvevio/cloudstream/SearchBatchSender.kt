/*
 * Searches one provider and always sends exactly one SearchBatch for it: kept results with a null
 * error on success, or an empty list carrying the caught throwable on failure.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.ErrorLoadingException
import com.elvarex.cloudstream3.MainAPI
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.withTimeout

internal suspend fun ProducerScope<SearchBatch>.searchBatch(api: MainAPI, many: Boolean, query: String) {
    var batch: SearchBatch
    try {
        // Providers without their own limit get 45000 ms.
        val timeout = api.searchTimeoutMs ?: 45000L
        // A timeout throws out of withTimeout and is caught below, so a slow provider yields an
        // empty batch with that error.
        val items = withTimeout(timeout) { searchBatchResults(api, query) }
        val filtered = ContentFilter.filter(items)
        // Withhold titles confirmed adult so they can't reach search results.
        val kept = Engine.withoutAdultAnime(query, filtered)
        batch = SearchBatch(api, kept, null)
    } catch (e: Throwable) {
        Engine.log(api, "search", e)
        // On an aggregated search only, remember which providers turn away our request so
        // later aggregated searches skip them.
        val err = if (many) {
            // Only ErrorLoadingException counts as a refusal; other errors, timeouts included,
            // never add the provider.
            if (e is ErrorLoadingException) Engine.refusedSearch.add(api.name)
            e
        } else {
            e
        }
        batch = SearchBatch(api, emptyList(), err)
    }
    // Sending after the try/catch lets both paths share one send.
    send(batch)
}
