/*
 * Resolves every wanted entry concurrently, using one coroutine per entry.
 */
package io.github.zenvevio.cloudstream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private suspend fun CoroutineScope.resolveAll(order: List<AskAi.Wanted>): List<Discover.Title?> =
    order.map { w -> async { resolveWanted(w) } }.awaitAll()
