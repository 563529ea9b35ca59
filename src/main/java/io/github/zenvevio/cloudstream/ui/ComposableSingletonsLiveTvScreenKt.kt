/*
 * Keeps four fixed composable lambdas for the live TV screen: a search label and icon, a grid
 * section heading, and a channel menu block that draws nothing.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by LiveTvScreen.kt.
 */
public object ComposableSingletonsLiveTvScreenKt {
    internal val lambda_565044174: @Composable () -> Unit = {
        Text("Search channels")
    }

    internal val lambda_1401839117: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, contentDescription = null)
    }

    /**
     * The LazyGridItemScope receiver limits this to grid item content; the title gets 8.dp of
     * padding above it.
     */
    internal val lambda_78909480: @Composable (LazyGridItemScope.() -> Unit) = {
        SectionTitle("Recently watched", modifier = Modifier.padding(top = 8.dp))
    }

    internal val lambda_1493604847: @Composable (ChannelMenuScope.() -> Unit) = {
        // Empty menu content.
    }
}
