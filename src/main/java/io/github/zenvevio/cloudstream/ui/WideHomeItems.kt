/*
 * Draws one home section per list index as a catalog row at a fixed 140 dp; the index must lie
 * within the held section list.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Engine

/** Home rail rows for wide screens: one catalog row per section. */
private class WideHomeItems(private val items: List<Engine.HomeSection>) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Item(index: Int) {
        CatalogRow(items[index], 140.dp, null)
    }
}
