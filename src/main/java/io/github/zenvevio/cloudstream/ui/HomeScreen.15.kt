/*
 * Builds two home-screen controls in Jetpack Compose: a pill-shaped search button whose tap calls
 * Nav.searchHome, and a poster-shaped "View all" tile with a caption below it. Both chain this
 * package's card and barGlass modifiers with standard Compose ones, so the order of the chain
 * decides which layers get the shape and the padding. Two small helpers read and write a
 * MutableState<Boolean>, which is the only state here.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
private fun HomeSearchButton(compact: Boolean = false) {
    // Padding comes last in the chain, so it insets the icon and label inside the area set up by
    // card and barGlass.
    Row(
        modifier = Modifier
            .card(shape = RoundedCornerShape(50)) { Nav.searchHome() }
            .barGlass(RoundedCornerShape(50), 8)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(Icons.Filled.Search, null, Modifier.size(18.dp))
        // When compact is true, only the 18dp icon shows. The default, false, adds the "Search
        // here" label 6dp after the icon.
        if (!compact) {
            Text(
                text = "Search here",
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(start = 6.dp),
            )
        }
    }
}

/** "View all" tile captioned with [listName]. */
@Composable
private fun ViewAllTile(listName: String, width: Dp, onClick: () -> Unit) {
    Column(modifier = Modifier.width(width)) {
        // aspectRatio(1f / 1.5f) makes the height 1.5 times the width, so a 100dp width gives a
        // 150dp card. The background and border use the same 10dp rounded shape, so the fill and
        // the outline line up.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f / 1.5f)
                .card(isTv = true, onClick = onClick)
                .background(Palette.surfaceHigh, RoundedCornerShape(10.dp))
                .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(10.dp)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(Palette.accent.copy(alpha = 0.2f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowForward, null, tint = Palette.accent)
            }
            Text(
                "View all",
                modifier = Modifier.padding(top = 12.dp),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The caption sits below the card, not inside it, and long list names are cut to two lines
        // with an ellipsis.
        Text(
            listName,
            modifier = Modifier.padding(start = 2.dp, top = 6.dp),
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Read and write accessors for TitleInfo's boolean state.
private fun titleInfoGet(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing to the MutableState lets Compose recompose the composables that read this value.
 */
private fun titleInfoSet(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
