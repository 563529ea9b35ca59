/*
 * Deletes a query from SearchHistory, then reloads all history into recent so observing
 * composables see the change.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.SearchHistory

internal class RecentSearchRemove(
    private val q: String,
    private val recent: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        SearchHistory.remove(q)
        recent.value = SearchHistory.all()
    }
}
