/*
 * Packages a full sports reload as a suspending lambda whose coroutine-scope receiver goes to
 * invoke.
 */
package io.github.zenvevio.cloudstream.ui

import kotlinx.coroutines.CoroutineScope

/** Refreshes everything, then reloads the news feed. */
internal class RefreshAndLoadNewsAction(private val state: SportsState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Refresh is always called before the news reload.
        state.refresh(); state.loadNews(true)
    }
}
