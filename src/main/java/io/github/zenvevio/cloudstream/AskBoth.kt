/*
 * Runs both wanted-title lookups at once in the caller's scope and pairs their results, with
 * suggestions first.
 */
package io.github.zenvevio.cloudstream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

private suspend fun CoroutineScope.askBoth(request: String): Pair<List<AskAi.Wanted>, List<AskAi.Wanted>> {
    val ai = async { suggestWanted(request) }
    val wikis = async { wikipediaWanted(request) }
    // Both async calls start before either await, so the two lookups overlap.
    return ai.await() to wikis.await()
}
