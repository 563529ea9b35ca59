/*
 * Draws one filter chip for the group at index i of items, reading and writing the shared
 * SportsState. Its selected look comes from comparing the group with state.filter, so a tap that
 * sets the filter restyles every chip drawn from the same state. The live count is taken from
 * state.matches on each recomposition.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class SportsFilterChip(
    private val items: List<String>,
    private val state: SportsState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val g = items[i]
        val on = g == state.filter
        // Live matches in this chip's group ("All" counts every live match).
        val n = state.matches.count { m -> m.live && (g == "All" || m.group == g) }
        // For example, 3 live "Soccer" matches give "Soccer · 3 live", and 0 live matches give
        // just "Soccer".
        val label = if (n > 0) "$g · $n live" else g
        // A selected chip inverts the colours: white background, bold black text and no visible
        // border.
        Text(
            label, fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
            style = MaterialTheme.typography.labelLarge,
            color = if (on) Color.Black else Color.White,
            modifier = Modifier
                .card(RoundedCornerShape(50), 1.05f, onClick = remember(g) { { state.filter = g } })
                .background(if (on) Color.White else Palette.card, RoundedCornerShape(50))
                .border(1.dp, if (on) Color.Transparent else Palette.outline, RoundedCornerShape(50))
                .padding(horizontal = 14.dp, vertical = 8.dp),
        )
    }
}
