/*
 * Builds the info panel for the focused search result. Provider details are looked up from the
 * item's apiName and url, and metadata is derived from those details. Both results feed a
 * bottom-aligned column of label, title, meta line and plot.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.LoadResponse
import com.elvarex.cloudstream3.SearchResponse
import io.github.zenvevio.cloudstream.Metadata

// Shows the provider label, title, meta line and plot of the focused search result.
@Composable
private fun FocusInfo(item: SearchResponse, modifier: Modifier) {
    // Details may be null, as the safe calls below show, so every use of them must handle their
    // absence.
    val details = rememberDetails(item.apiName, item.url)
    // Metadata is built from details, so it follows them and can also be null.
    val metadata = rememberMetadata(details)
    // Arrangement.Bottom keeps the text anchored to the bottom of whatever height the caller's
    // modifier gives.
    Column(
        modifier = modifier.padding(start = 48.dp, top = 28.dp, end = 24.dp),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = item.apiName.uppercase(),
            color = Palette.accent,
            style = MaterialTheme.typography.labelMedium
        )
        Text(
            text = item.name,
            style = MaterialTheme.typography.displayMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(vertical = 6.dp)
        )
        // MetaLine gets the possibly-null details alongside the item.
        MetaLine(item, details)
        // A blank plot from the provider falls back to the metadata overview.
        val plot = details?.plot?.takeIf { it.isNotBlank() } ?: metadata?.overview
        // The plot row is left out entirely when neither source has text. For example, a plot of "
        // " with no overview shows nothing.
        if (plot != null) {
            Text(
                text = plot,
                style = MaterialTheme.typography.bodyLarge,
                color = Palette.text.copy(alpha = 0.8f),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}
