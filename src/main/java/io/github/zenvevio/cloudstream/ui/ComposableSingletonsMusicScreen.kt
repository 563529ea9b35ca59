/*
 * Holds fixed composable lambdas for the music screen. Those with a LazyItemScope receiver are
 * lazy-list item content: a Trending shelf built from Music.popular, a centered loading spinner,
 * section titles, a description and an "UP NEXT" header. The receiverless ones are slot content
 * such as search placeholder and icon text, a name label and a clear button. Only clearQueryAction
 * touches shared state, reading and resetting MusicUi.query.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Music

internal val trendingShelfItem: @Composable LazyItemScope.() -> Unit = {
    Shelf(
        "Trending",
        Music.popular
    )
}

/**
 * Full width plus 40dp padding keeps the spinner centered in a roomy band rather than shrinking
 * the item to the indicator's own size.
 */
internal val loadingIndicatorItem: @Composable LazyItemScope.() -> Unit = {
    val modifier: Modifier = Modifier.fillMaxWidth().padding(40.dp)
    val contentAlignment: Alignment = Alignment.Center
    Box(modifier, contentAlignment = contentAlignment) {
        CircularProgressIndicator()
    }
}

/**
 * Emits exactly what trendingShelfItem emits, a "Trending" shelf over Music.popular.
 */
internal val trendingShelfItemAlt: @Composable LazyItemScope.() -> Unit = {
    Shelf(
        "Trending",
        Music.popular
    )
}

internal val moodsAndGenresTitleItem: @Composable LazyItemScope.() -> Unit = {
    ShelfTitle(
        "Moods & genres"
    )
}

internal val searchPlaceholderText: @Composable () -> Unit = {
    Text(
        "Search songs, artists, albums"
    )
}

/**
 * A null content description makes accessibility services treat the icon as decorative.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, null)
}

internal val clearQueryAction: @Composable () -> Unit = {
    // Only offer the clear button while there is something to clear
    if (MusicUi.query.isNotEmpty()) {
        // Resetting the query to an empty string makes the isNotEmpty check fail, so the next time
        // this lambda runs the button is not emitted.
        IconAction(
            Icons.Filled.Close,
            "Clear"
        ) { MusicUi.query = "" }
    }
}

internal val searchDescriptionItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Search for a song or an artist. Music plays from YouTube, audio only, without ads, and keeps playing in the background.",
        Modifier.padding(vertical = 16.dp),
        Palette.muted
    )
}

internal val newPlaylistNameText: @Composable () -> Unit = {
    Text(
        "New playlist name"
    )
}

internal val nameText: @Composable () -> Unit = {
    Text(
        "Name"
    )
}

/**
 * The 1dp box below the text draws a full-width divider, white at 12% alpha, under the header.
 */
internal val upNextHeaderItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "UP NEXT",
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelLarge
    )
    Box(
        Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.12f))
    )
}

internal val similarSongsTitleItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Similar songs",
        Modifier.padding(top = 16.dp, bottom = 6.dp),
        style = MaterialTheme.typography.titleMedium
    )
}
