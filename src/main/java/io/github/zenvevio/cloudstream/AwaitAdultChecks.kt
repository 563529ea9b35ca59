/*
 * awaitAll throws if any found check failed; an empty list returns immediately.
 */
package io.github.zenvevio.cloudstream

import kotlinx.coroutines.awaitAll

// Waits for the running adult checks of the given keys; keys without a running check are skipped.
internal suspend fun awaitAdultChecks(keys: List<String>) {
    val jobs = keys.mapNotNull { Engine.adultRunning[it] }
    jobs.awaitAll()
}
