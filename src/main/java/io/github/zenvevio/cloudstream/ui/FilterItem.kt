/*
 * Lazy-list content for one sport filter card, showing its live-match count and whether it is
 * selected.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class FilterItem(private val items: List<Any?>, private val state: SportsState) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index] as String
        // "All" counts every live match, and any other name counts only live matches in that
        // group, so three live matches with one in s gives 1.
        val count = if (s == "All") state.matches.count { it.live } else state.matches.count { it.live && it.group == s }
        val selected = s == state.filter
        // remember(s) keeps one SetFilterAction per sport name across recompositions.
        SportCard(s, count, selected, remember(s) { SetFilterAction(state, s) })
    }
}
