/*
 * Draws the trailing close icon of a recent search row. Tapping it runs RecentSearchRemove with
 * the query and the shared recent list state. The icon is 32dp inside a circular clickable card
 * with 6dp padding, which leaves a 20dp glyph.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RecentSearchRemoveAction(private val q: String, private val recent: MutableState<List<String>>) {
    @Composable
    operator fun invoke(
        actionRow: RowScope,
    ) {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Remove $q",
            tint = Palette.muted,
            modifier = Modifier
                .size(32.dp)
                .card(
                    CircleShape,
                    onClick =
                        remember(q) {
                            // Keyed on q only, so the handler is rebuilt when the query changes
                            // and is otherwise kept across recompositions.
                            RecentSearchRemove(q, recent)
                        },
                ).padding(all = 6.dp),
        )
    }
}
