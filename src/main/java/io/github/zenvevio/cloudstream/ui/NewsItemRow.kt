/*
 * Holds a news list and edge width so a lazy list can render items by index; each call looks up
 * that item and draws it with NewsRow.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.zenvevio.cloudstream.Sports

/** Renders the news row at the given index with horizontal edge padding. */
class NewsItemRow(
    private val items: List<Sports.News>,
    private val edge: Dp,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the list's bounds, or the lookup throws.
        val n = items[index]
        // Vertical padding stays 4 dp, so an edge of 16 dp gives 16 dp left and right and 4 dp top
        // and bottom.
        NewsRow(n, Modifier.padding(horizontal = edge, vertical = 4.dp))
    }
}
