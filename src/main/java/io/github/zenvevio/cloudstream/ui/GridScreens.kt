/*
 * Holds shared screen helpers: a mutable top-level flag that the library screen can read to decide
 * whether to open on downloads, a back-navigation top bar, and a poster-grid cell choice. BackBar
 * puts a round back control, which runs Nav.back() through card, beside a one-line title.
 * gridCells sets each tile's minimum width to 140 dp when isWide() is true and 108 dp otherwise,
 * so a 600 dp width fits four columns rather than five.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Whether the library should open on its downloads. */
var openLibraryDownloads = false

/**
 * Top bar: back button and the screen title on one line.
 * Respects the status-bar inset.
 */
@Composable
fun BackBar(title: String, modifier: Modifier = Modifier) {
    // The status-bar inset is applied before the 8/6 dp padding, so the padding sits below the
    // inset.
    Row(
        modifier
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Padding 10 dp inside the 44 dp circle leaves a 24 dp area for the glyph.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            modifier = Modifier.size(44.dp).card(CircleShape) { Nav.back() }.padding(10.dp),
            tint = Color.White
        )
        // The title is limited to one line so a long title cannot make the bar taller.
        Text(title, Modifier.padding(start = 6.dp), maxLines = 1, style = MaterialTheme.typography.headlineSmall)
    }
}

/** Adaptive poster-grid cells: wider tiles on wide screens. */
@Composable
private fun gridCells(): GridCells.Adaptive = if (isWide()) GridCells.Adaptive(140.dp) else GridCells.Adaptive(108.dp)
