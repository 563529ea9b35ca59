/*
 * Suspending action with a coroutine-scope receiver that calls only the state refresh, with no
 * news reload.
 */
package io.github.zenvevio.cloudstream.ui

import kotlinx.coroutines.CoroutineScope

/** Refreshes the sports state. */
internal class RefreshNewsAction(private val state: SportsState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        state.refresh()
    }
}
