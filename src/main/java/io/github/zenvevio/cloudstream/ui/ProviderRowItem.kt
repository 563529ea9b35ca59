/*
 * Renders one provider's test Row as a lazy-list item: a status glyph chosen from row.state, then
 * the provider name with its language and the latest detail text. Row fields are changed in place,
 * so Compose does not see those changes on its own. The shared tick counter is what triggers a
 * redraw, so whoever updates a Row must also bump tick afterwards.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Draws one Row of the provider log. Re-runs when tick changes so a state flip
// (spinner -> check/cross) repaints the item.
internal class ProviderRowItem(
    private val items: List<Any>,
    private val tick: MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must point at a Row entry in items; an element of any other type makes this cast
        // throw ClassCastException.
        val row = items[index] as Row
        // Read only to subscribe this item to tick changes.
        tick.intValue

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Palette.surface, RoundedCornerShape(10.dp))
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // State 1 shows a spinner, 2 a check icon and 3 an error icon; 0 and any other value
            // fall through to an empty 24dp box, so the text column stays aligned across rows.
            when (row.state) {
                1 -> Spinner(Modifier.size(24.dp))
                2 -> Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    tint = Palette.watched,
                )
                3 -> Icon(
                    imageVector = Icons.Filled.Error,
                    contentDescription = null,
                    tint = Color(0xFFFF6B6B),
                )
                else -> Box(modifier = Modifier.size(24.dp))
            }

            // weight(1f) gives the text column all the width left over after the fixed-size glyph.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
            ) {
                // A null api.lang is passed to languageName as "?" rather than as null.
                val lang = languageName(row.api.lang ?: "?")
                Text(
                    text = "${row.api.name}  ·  $lang",
                    style = MaterialTheme.typography.titleSmall,
                )
                // Detail text is capped at three lines with an ellipsis; in state 3 it takes the
                // same tint as the error icon, otherwise the muted palette colour.
                Text(
                    text = row.detail,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (row.state == 3) Color(0xFFFF6B6B) else Palette.muted,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
