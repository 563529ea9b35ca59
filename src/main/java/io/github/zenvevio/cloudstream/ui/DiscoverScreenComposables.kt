/*
 * Keeps fixed composable content for the discover screen in one Kotlin object, so each lambda is
 * created once when the object is first used and then shared by every caller.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/* Stateless composable lambdas used by DiscoverScreen: the search placeholder, its icon and the grid loading spinners. */
internal object DiscoverScreenComposables {
    val askPlaceholder: @Composable () -> Unit = {
        Text(
            "Ask: \"a funny space movie\", \"shows like Dark\"…",
        )
    }
    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    val askIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.AutoAwesome, contentDescription = null)
    }
    /**
     * The LazyGridItemScope receiver lets this be passed as a lazy grid item's content; it
     * reserves a full-width, 200 dp spinner slot.
     */
    val shelvesSpinnerItem: @Composable androidx.compose.foundation.lazy.grid.LazyGridItemScope.() -> Unit = {
        Spinner(Modifier.fillMaxWidth().height(200.dp))
    }
    /**
     * Same as above, but with a shorter 160 dp height.
     */
    val loadMoreSpinnerItem: @Composable androidx.compose.foundation.lazy.grid.LazyGridItemScope.() -> Unit = {
        Spinner(Modifier.fillMaxWidth().height(160.dp))
    }
}
