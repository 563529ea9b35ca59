/*
 * Holds fixed composable lambdas in one object so the music screen can pass the same instances as
 * slot and list-item content rather than build new ones on each composition. Most of them render
 * static labels, placeholders or section headers. The top bar, the clear button and the playback
 * controls read shared state from MusicUi and Music directly instead of taking it as parameters,
 * and their click handlers write back to that same state.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Music

// Shared composable lambdas used by the music screen.
internal object `ComposableSingletons$MusicScreenKt` {
    // Top bar: logo, title, page chips and the search action.
    internal val `lambda$208395125`: @Composable (Modifier) -> Unit = { nav ->
        Row(
            modifier = nav
                .fillMaxWidth()
                .padding(horizontal = pageSide, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Logo badge: a 30 dp circle filled with Palette.accentBrush, with the play icon
            // centred inside it.
            Box(
                modifier = Modifier.size(30.dp).background(
                    brush = Palette.accentBrush,
                    shape = CircleShape
                ),
                contentAlignment = Alignment.Center
            ) {
                // The content description is null, so accessibility services skip this icon; the
                // title text beside it carries the meaning.
                Icon(
                    Icons.Filled.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Palette.onAccent
                )
            }
            Text(
                text = "Music",
                modifier = Modifier.padding(start = 8.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )
            // Fixed gap between the title and the chips row, which then takes the remaining width.
            Spacer(Modifier.width(20.dp))
            // weight(1f) gives this row all the width left after the badge, title, spacer and
            // search action. horizontalScroll lets the chips scroll instead of being clipped when
            // that width is too narrow.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each pair maps the key stored in MusicUi.page to its visible label, for example
                // "explore" to "Explore". A new page needs a new pair here.
                for ((key, label) in listOf(
                    "home" to "Home",
                    "explore" to "Explore",
                    "library" to "Library"
                )) {
                    // Selection is a plain string comparison, so only the chip whose key equals
                    // MusicUi.page shows as selected, and none does if page holds any other value.
                    // A click writes that key into page.
                    Chip(label, MusicUi.page == key) { MusicUi.page = key }
                }
            }
            // Opening search only sets MusicUi.searching to true; nothing in this bar ever sets it
            // back to false.
            IconAction(Icons.Filled.Search, "Search") { MusicUi.searching = true }
        }
    }

    internal val `lambda$76463902`: @Composable () -> Unit = {
        MusicChoices()
    }

    /**
     * Identical to the lambda two fields below: both show the Trending shelf over Music.popular.
     */
    internal val `lambda$1414653060`: @Composable LazyItemScope.() -> Unit = {
        Shelf("Trending", Music.popular)
    }

    /**
     * Loading placeholder: a spinner centred in a full-width box with 40 dp padding on every side,
     * so it takes up space like a real list item.
     */
    internal val `lambda$1150005570`: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().padding(40.dp),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
    }

    internal val `lambda$_568054379`: @Composable LazyItemScope.() -> Unit = {
        Shelf("Trending", Music.popular)
    }

    internal val `lambda$_249350543`: @Composable LazyItemScope.() -> Unit = {
        ShelfTitle("Moods & genres")
    }

    internal val `lambda$_943315805`: @Composable () -> Unit = {
        Text("Search songs, artists, albums")
    }

    internal val `lambda$_820411868`: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, contentDescription = null)
    }

    // Clear button shown only while a query is entered.
    internal val `lambda$_697507931`: @Composable () -> Unit = {
        if (MusicUi.query.length > 0) {
            // Setting query to empty makes the length check above false, so the button is gone on
            // the next composition.
            IconAction(Icons.Filled.Close, "Clear") { MusicUi.query = "" }
        }
    }

    /**
     * Hint shown as a list item, drawn in Palette.muted.
     */
    internal val `lambda$_1177526736`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Search for a song or an artist. Music plays from YouTube, audio only, without ads, and keeps playing in the background.",
            modifier = Modifier.padding(vertical = 16.dp),
            color = Palette.muted
        )
    }

    internal val `lambda$_330424394`: @Composable () -> Unit = {
        Text("New playlist name")
    }

    internal val `lambda$610352215`: @Composable () -> Unit = {
        Text("Name")
    }

    /**
     * Queue header: a centred label followed by a 1 dp full-width divider in white at 12 percent
     * alpha.
     */
    internal val `lambda$1974798744`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "UP NEXT",
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelLarge
        )
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.12f)))
    }

    /**
     * Heading for the similar songs section, with more space above it (16 dp) than below (6 dp).
     */
    internal val `lambda$_1900672781`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Similar songs",
            modifier = Modifier.padding(top = 16.dp, bottom = 6.dp),
            style = MaterialTheme.typography.titleMedium
        )
    }

    // Playback controls: previous, play/pause, next and stop.
    internal val `lambda$1793754777`: @Composable RowScope.() -> Unit = {
        IconAction(Icons.Filled.SkipPrevious, "Previous") { Music.previous() }
        IconAction(
            if (Music.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            "Play/pause"
        ) { Music.toggle() }
        IconAction(Icons.Filled.SkipNext, "Next") { Music.next() }
        IconAction(Icons.Filled.Close, "Stop") { Music.stop() }
    }
}

/*
 * Builds the top navigation bar as a chain of composable lambdas. The last one places a focus area
 * named "top bar" with FocusDirection.Up, the middle one hands that area's modifier to a
 * full-width BoxWithConstraints that sends preview key events to PreviewKeyHandler, and the first
 * is the bar row drawn inside it. The row reads the measured width to decide whether the clock
 * appears. The Nav state, its tab and stack, decides which button is highlighted, and every button
 * acts only through Nav.select.
 */
/**
 * Shared composable lambda instances for the top navigation bar.
 */
@Suppress(
    "ktlint:standard:property-naming",
    "ktlint:standard:max-line-length",
    "ktlint:standard:enum-entry-name-case",
)
/**
 * The three values reference one another by name, so renaming one means updating the value that
 * passes it as content.
 */
public object `ComposableSingletons$NavigationKt` {
    /**
     * Top bar row, laid out inside [BoxWithConstraints] so the clock is only shown on wide screens.
     */
    internal val `lambda$496936107`: @Composable BoxWithConstraintsScope.() -> Unit =
        {
            val showClock = maxWidth > 1150.dp
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 28.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Glass pill: logo (home) + wordmark + the main tabs.
                Row(
                    Modifier.barGlass(RoundedCornerShape(50)).padding(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The 44 dp circle acts as the home button, and clicking it calls
                    // Nav.select(Tab.HOME), the same action as the Home tab.
                    Box(
                        Modifier.size(44.dp).card(CircleShape, scaleOnFocus = 1.08f) { Nav.select(Tab.HOME) },
                        contentAlignment = Alignment.Center,
                    ) { Logo(44.dp) }
                    // The wordmark's asymmetric padding separates it from the logo on the left and
                    // from the inner tab pill on the right.
                    Wordmark(Modifier.padding(start = 12.dp, end = 14.dp))
                    // Darker inner pill holding the tab buttons.
                    Row(
                        Modifier.background(Color.Black.copy(alpha = 0.25f), RoundedCornerShape(50)).padding(3.dp),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Only the tabs that visibleTabs returns get a TopTab, one per entry in
                        // the order returned, so hiding a tab removes its button entirely.
                        visibleTabs(listOf(Tab.HOME, Tab.LIVE, Tab.SPORTS, Tab.LIBRARY, Tab.MUSIC, Tab.YOUTUBE)).forEach { t -> TopTab(t) }
                    }
                }

                // The weighted spacer takes all leftover width, pushing the clock and the round
                // buttons to the right edge.
                Spacer(Modifier.weight(1f))
                // The clock needs strictly more than 1150 dp of width, so it stays hidden at
                // exactly 1150 dp and shows at 1200 dp.
                if (showClock) Clock(Modifier.padding(end = 14.dp))
                // Search · Extensions · Settings · Profile round buttons.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Search is always shown and is highlighted only when the current tab is
                    // SEARCH and Nav.stack is empty, so a screen pushed on top clears the
                    // highlight.
                    RoundButton(Icons.Filled.Search, "Search", selected = Nav.tab == Tab.SEARCH && Nav.stack.isEmpty()) {
                        Nav.select(
                            Tab.SEARCH,
                        )
                    }
                    // Visibility is tested by passing a one-element list and checking membership,
                    // so the button appears only when visibleTabs keeps EXTENSIONS.
                    if (visibleTabs(listOf(Tab.EXTENSIONS)).contains(Tab.EXTENSIONS)) {
                        RoundButton(Icons.Filled.Extension, "Extensions", selected = Nav.tab == Tab.EXTENSIONS && Nav.stack.isEmpty()) { Nav.select(Tab.EXTENSIONS) }
                    }
                    if (visibleTabs(listOf(Tab.MORE)).contains(Tab.MORE)) {
                        // The Settings button opens Tab.MORE and uses the same highlight rule as
                        // Search.
                        RoundButton(Icons.Filled.Settings, "Settings", selected = Nav.tab == Tab.MORE && Nav.stack.isEmpty()) { Nav.select(Tab.MORE) }
                    }
                    // The profile button is 46 dp, slightly larger than the 44 dp logo circle.
                    ProfileButton(46.dp)
                }
            }
        }

    /**
     * Full-width, key-handling wrapper around the top bar row; [nav] is the modifier supplied by the focus area.
     */
    internal val `lambda$1721237333`: @Composable (Modifier) -> Unit =
        { nav ->
            BoxWithConstraints(
                nav.fillMaxWidth().onPreviewKeyEvent(PreviewKeyHandler),
                content = `lambda$496936107`,
            )
        }

    /**
     * Focus area for the top bar, shown inside an animated visibility block.
     */
    internal val `lambda$-590188242`: @Composable AnimatedVisibilityScope.() -> Unit =
        {
            NavArea("top bar", listOf(FocusDirection.Up), content = `lambda$1721237333`)
        }
}
