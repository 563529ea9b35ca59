/*
 * Lays out one entry of a lazy list as a fixed-width card column. Each invoke call reads the
 * triple at the given index. The first element is both the label and the key for the remembered
 * click handler, and the third is passed to NetImage. The second element adds a subtitle line only
 * when it is not null.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Lazy list item: a clickable card with a round image, a title and an optional subtitle.
class DetailsItemContent(private val items: List<Triple<String, String?, String>>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since the lookup does no bounds check of its own.
        val item = items[index]
        // Keyed on the title, so the same handler object survives recomposition and is rebuilt
        // only when a different title lands at this position.
        val click = remember(item.first) { NameSearchClick(item.first) }
        // At 104 dp wide the card leaves 12 dp beside the 92 dp image, which the column centres.
        val m =
            Modifier.width(104.dp).card(
                shape = RoundedCornerShape(12.dp),
                onClick = click
            )
        Column(
            m,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            NetImage(
                item.third,
                modifier = Modifier.size(92.dp).clip(CircleShape)
            )
            // Capped at one line with an ellipsis, so a long title cannot make the card taller.
            Text(
                item.first,
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A null subtitle drops the second text line, so such cards are one line shorter.
            item.second?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
