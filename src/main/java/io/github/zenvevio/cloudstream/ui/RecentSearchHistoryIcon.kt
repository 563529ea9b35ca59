/*
 * Draws the leading part of a recent search row: a muted history icon followed by the query on a
 * single line.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class RecentSearchHistoryIcon(
    private val q: String,
) {
    @Composable
    operator fun invoke(
        actionRow: RowScope,
    ) {
        // The icon has no content description because the query text beside it carries the
        // meaning.
        Icon(imageVector = Icons.Filled.History, contentDescription = null, tint = Palette.muted, modifier = Modifier.size(20.dp))
        // Weight from the passed RowScope gives the text the row's remaining width, so a long
        // query ends in an ellipsis instead of pushing the trailing icon out.
        Text(
            q,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = with(actionRow) { Modifier.weight(1f) }.padding(start = 12.dp),
        )
    }
}
