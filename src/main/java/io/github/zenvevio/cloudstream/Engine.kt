/*
 * Runs one adult check for a search result under a time limit and records it in Engine's shared
 * maps: any answer goes into adultAnswers, and the key always leaves adultRunning.
 */
package io.github.zenvevio.cloudstream

import com.elvarex.cloudstream3.SearchResponse
import kotlinx.coroutines.withTimeoutOrNull

/** Runs one adult check for [key] and stores its answer, if any, in [Engine.adultAnswers]. */
suspend fun checkAdult(key: String, item: SearchResponse, anime: Boolean) {
    try {
        // withTimeoutOrNull counts in milliseconds, so the check gets twenty seconds before
        // yielding null.
        val answer = withTimeoutOrNull(20_000) { adult(item, anime, noCache = false) }
        if (answer != null) Engine.adultAnswers[key] = answer
        // a timeout stores nothing.
    } catch (_: Throwable) {
        // a failed check stores nothing.
    } finally {
        // the check is over either way.
        Engine.adultRunning.remove(key)
    }
}
