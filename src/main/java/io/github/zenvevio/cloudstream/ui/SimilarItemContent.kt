/*
 * Renders one poster tile per index for a lazy list of Metadata.Similar entries: a poster box with
 * an optional score badge, then a title of up to two lines. It is handed to Compose as an item
 * lambda over LazyItemScope. Tapping the poster opens the title through SimilarTitleClick.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import io.github.zenvevio.cloudstream.Metadata

/** Poster + ellipsized title column; width varies by tile size. */
class SimilarItemContent(
    private val items: List<Metadata.Similar>,
    private val wide: Boolean, // wider tiles
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val entry = items[index]
        Column(
            Modifier.width(if (wide) 140.dp else 108.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(2f / 3f) // 2:3 poster
                    .card(onClick = SimilarTitleClick(entry)),
            ) {
                NetImage(entry.poster, Modifier.fillMaxSize())
                // Null or non-positive votes show no badge. A vote of 7.46 becomes "7.5",
                // formatted with the default locale, so the decimal separator can differ.
                entry.vote?.takeIf { it > 0 }?.let { vote ->
                    ScoreBadge(
                        "%.1f".format(vote),
                        Modifier
                            .align(Alignment.TopStart)
                            .padding(6.dp),
                    )
                }
            }
            Text(
                entry.title,
                Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.titleSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}
