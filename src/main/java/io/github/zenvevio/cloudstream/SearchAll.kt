/*
 * Launches one concurrent child search per remaining provider in this producer's scope and returns
 * without waiting; each child sends its own batch, so batches arrive in whatever order the
 * searches finish.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.MainAPI
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

internal suspend fun ProducerScope<SearchBatch>.searchAll(apis: List<MainAPI>, query: String) {
    // More than one provider means an aggregated search; a single one is an explicit search.
    val many = apis.size > 1
    // Forget "refused us last time" flags when searching one source explicitly, so a
    // provider that has since recovered gets results instead of being skipped.
    if (!many) apis.forEach { Engine.refusedSearch.remove(it.name) }
    // On an aggregated search, skip sources that refused our request last time. An explicit
    // pick still tries the source.
    val toSearch = apis.filter { !(many && it.name in Engine.refusedSearch) }
    // When every provider is filtered out, nothing is launched and no batch is sent.
    toSearch.forEach { api -> launch(Engine.dispatcher) { searchBatch(api, many, query) } }
}
