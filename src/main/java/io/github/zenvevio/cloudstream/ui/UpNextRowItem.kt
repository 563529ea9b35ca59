/*
 * Turns an up-next entry into a wide card showing its episode position and name, with a click that
 * plays that next episode.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

import io.github.zenvevio.cloudstream.UpNext

// Item content for the up-next row
@Composable
internal fun LazyItemScope.UpNextRowItem(
    items: List<UpNext.Item>,
    cardWidth: Dp,
    index: Int
) {
    val item = items[index]
    // "S1E2" when season/episode are known, otherwise the episode label
    val dest = listOfNotNull(
        item.next.season?.let { "S$it" },
        item.next.episode?.let { "E$it" }
    ).joinToString("")
        .ifBlank { item.next.label }
    // For season 1, episode 2 named "Pilot" this gives "S1E2 · Pilot"; a null name leaves "S1E2".
    val subtitle = listOfNotNull(dest, item.next.name).joinToString(" · ")
    // Episode artwork wins, then the backdrop, then the poster, and the result may still be null.
    val art = item.next.posterUrl
        ?: item.response.backgroundPosterUrl
        ?: item.response.posterUrl
    WideCard(
        title = item.response.name,
        subtitle = subtitle,
        imageUrl = art,
        progress = 0f,
        width = cardWidth,
        onClick = { Playback.play(item.api, item.response, item.next) }
    )
}
