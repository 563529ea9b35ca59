/*
 * Builds one row of the recent searches list from the query at index. The history icon and the
 * query lead the row, and tapping the row runs RecentSearchSelect with onSearch. The trailing
 * close icon removes the query from the shared recent state.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class RecentSearchesItemContent(private val items: List<String>, private val onSearch: (String) -> Unit, private val recent: MutableState<List<String>>) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Throws unless items holds more than index queries.
        val q = items[index]
        ActionRow(
            leadingIcon =
                {
                    RecentSearchHistoryIcon(q)(this)
                },
            onClick =
                remember(onSearch, q) {
                    // Remembered per onSearch and q, so the click handler is reused until either
                    // one changes.
                    RecentSearchClick(onSearch, q)
                },
            tailingIcon =
                {
                    RecentSearchRemoveAction(q, recent)(this)
                },
            contentPadding = PaddingValues(12.dp, 12.dp),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
