/*
 * Lazy-list item content that draws the news entry at an index as a padded NewsRow.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Sports

private class LazyNewsItem(private val items: List<Any?>, private val edge: Dp) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every element must be a Sports.News, or this cast throws ClassCastException.
        val n = items[index] as Sports.News
        // Horizontal padding follows the caller's edge value, while vertical padding stays at 4
        // dp.
        NewsRow(n, Modifier.padding(horizontal = edge, vertical = 4.dp))
    }
}
