/*
 * Draws one bookmark as a grid cell: a clickable poster box above its title. The bookmark comes
 * from a fixed list at the cell's index. Clicking the box runs OpenBookmarkDetails for that
 * bookmark. The poster height follows isWide().
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Bookmark

class LibraryBookmarkItem(private val items: List<Bookmark>) :
    @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val b = items[index]
        Column {
            val modifier = Modifier
                .fillMaxWidth()
                .height(if (isWide()) 210.dp else 160.dp)
            // Keyed on the bookmark, so the handler survives recompositions.
            val onClick = remember(b) { OpenBookmarkDetails(b) }
            Box(modifier.card(onClick = onClick), contentAlignment = Alignment.TopStart) {
                NetImage(b.posterUrl, Modifier.fillMaxSize())
            }
            // Titles longer than two lines are cut off.
            Text(
                b.name,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 6.dp),
                maxLines = 2,
            )
        }
    }
}
