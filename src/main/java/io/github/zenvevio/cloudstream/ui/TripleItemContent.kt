/*
 * Renders one centred card per index for a lazy list, reading a name, optional subtitle and photo
 * from each triple. An instance is passed where Compose expects an item-content lambda with a
 * LazyItemScope receiver, and that receiver arrives as the first invoke parameter. Tapping the
 * card searches for the name.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Circular-thumbnail cards: thumbnail above ellipsized name + optional subtitle. */
class TripleItemContent(
    private val items: List<Triple<String, String?, String>>, // name, subtitle, photo
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Destructuring follows the triple's order: first is the name, second the nullable
        // subtitle, third the photo. An index outside items throws.
        val (name, subtitle, photo) = items[index]
        Column(
            Modifier
                .width(104.dp)
                .card(shape = RoundedCornerShape(12.dp), onClick = NameSearchClick(name)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 92dp image in a 104dp column centred horizontally leaves 6dp on each side.
            NetImage(
                photo,
                Modifier
                    .size(92.dp)
                    .clip(CircleShape),
            )
            Text(
                name,
                Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.labelMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // A null subtitle drops the second line entirely, so such cards end up shorter.
            if (subtitle != null) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
