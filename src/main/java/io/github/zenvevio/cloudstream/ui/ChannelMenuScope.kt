/*
 * Acts as the receiver for a channel menu's content. Each item call emits one full-width tappable
 * row. The row is given the menu's close callback and invokes it before the row's own action.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The item rows inside the card. Each row is a card painted [Palette.surfaceHigh] with
 *  generous padding; tapping a row closes the menu, then runs its action. */
class ChannelMenuScope(private val close: () -> Unit) {
    /**
     * The outer 2dp vertical padding sits outside the card, leaving a 4dp gap between neighbouring
     * rows. The inner 14dp by 11dp padding sits inside the painted background. On a tap, close
     * always runs first and action second.
     */
    @Composable
    fun item(label: String, action: () -> Unit): Unit =
        Text(
            label,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp)
                .card(RoundedCornerShape(10.dp), onClick = { close(); action() })
                .background(Palette.surfaceHigh, RoundedCornerShape(10.dp))
                .padding(horizontal = 14.dp, vertical = 11.dp),
        )
}
