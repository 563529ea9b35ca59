/*
 * Builds the top navigation bar as a chain of composable lambdas. The last one places a focus area
 * named "top bar" with FocusDirection.Up, the middle one hands that area's modifier to a
 * full-width BoxWithConstraints that sends preview key events to PreviewKeyHandler, and the first
 * is the bar row drawn inside it. The row reads the measured width to decide whether the clock
 * appears. The Nav state, its tab and stack, decides which button is highlighted, and every button
 * acts only through Nav.select.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp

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
