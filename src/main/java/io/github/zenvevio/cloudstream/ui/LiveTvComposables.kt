/*
 * Keeps a search label, a search icon and a grid section title as composable values that the
 * singleton creates once.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object LiveTvComposables {
    val searchChannelsText: @Composable () -> Unit = { Text("Search channels") }
    val searchIcon: @Composable () -> Unit = { Icon(Icons.Filled.Search, null) }

    /**
     * The LazyGridItemScope receiver lets this be passed as a lazy grid item's content; the 8 dp
     * top padding spaces the title from whatever sits above it.
     */
    val recentlyWatchedTitle: @Composable LazyGridItemScope.() -> Unit = {
        SectionTitle("Recently watched", Modifier.padding(top = 8.dp))
    }
}
