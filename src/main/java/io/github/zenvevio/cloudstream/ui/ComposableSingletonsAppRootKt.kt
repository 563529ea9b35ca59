/*
 * Composable lambdas for the app root: one shows the screen for `Nav.tab`, and two lay out
 * navigation bars inside a `BoxWithConstraintsScope`, sizing themselves from its `maxWidth` or
 * `maxHeight`. Both bars filter a fixed tab list through `visibleTabs`, draw each tab with
 * `PillItem`, and end with a thin divider plus the `MORE` settings item. The pill background is a
 * `glassPanel` when `Palette.isGlass` is set, or otherwise a shadow, fill and border on the same
 * fully rounded shape.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$AppRootKt` {

    // Screen for the currently selected tab
    internal val `lambda$-1377024768`: @Composable () -> Unit = {
        when (Nav.tab) {
            Tab.HOME -> HomeScreen()
            Tab.LIVE -> LiveTvScreen()
            Tab.SEARCH -> SearchScreen()
            Tab.LIBRARY -> LibraryScreen()
            Tab.MUSIC -> MusicScreen()
            Tab.YOUTUBE -> YouTubeScreen()
            Tab.SPORTS -> SportsScreen()
            Tab.EXTENSIONS -> ExtensionsScreen()
            // `MORE` is reached through the settings-icon item that both bars place after their
            // divider.
            Tab.MORE -> SettingsScreen()
        }
    }

    internal val `lambda$-2162218`: @Composable () -> Unit = {
    }

    // Bottom pill bar; switches to compact items when the width cannot fit all tabs
    internal val `lambda$1863072550`: @Composable BoxWithConstraintsScope.() -> Unit = {
        val tabs = visibleTabs(
            listOf(Tab.HOME, Tab.LIVE, Tab.SPORTS, Tab.SEARCH, Tab.MUSIC, Tab.YOUTUBE, Tab.LIBRARY)
        )
        val compact = maxWidth < ((tabs.size + 1) * 48 + 115).dp
        Row(
            modifier = (if (Palette.isGlass) {
                Modifier.glassPanel(RoundedCornerShape(50))
            } else {
                Modifier
                    .shadow(12.dp, RoundedCornerShape(50))
                    .background(pillColor, RoundedCornerShape(50))
                    .border(1.dp, pillEdge, RoundedCornerShape(50))
            }).padding(5.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This inner row takes all leftover width and scrolls sideways, so tabs that still do
            // not fit scroll while the `MORE` item stays fixed at the end.
            Row(
                modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                for (tab in tabs) {
                    // `compact` counts one extra 48dp slot for `MORE` plus 115dp; if all 7 tabs
                    // are visible, any width under (8 * 48 + 115) = 499dp switches every item to
                    // compact.
                    PillItem(tab, icon(tab), false, compact = compact)
                }
            }
            // The divider's side padding shrinks from 6dp to 3dp in compact mode.
            Box(
                Modifier
                    .padding(horizontal = if (compact) 3.dp else 6.dp)
                    .width(1.dp)
                    .height(22.dp)
                    .background(Color.White.copy(alpha = 0.18f))
            )
            PillItem(Tab.MORE, Icons.Filled.Settings, false, compact = compact)
        }
    }

    // Side rail; item size and spacing are derived from the available height
    internal val `lambda$-1406390772`: @Composable BoxWithConstraintsScope.() -> Unit = {
        val tabs = visibleTabs(
            listOf(Tab.HOME, Tab.LIVE, Tab.SPORTS, Tab.SEARCH, Tab.MUSIC, Tab.YOUTUBE, Tab.LIBRARY, Tab.EXTENSIONS)
        )
        val kids = ProfileUi.current.kids
        val count = tabs.size + if (kids) 0 else 1
        val logoSize = if (maxHeight < 600.dp) 34.dp else 42.dp
        val profileSize = if (maxHeight < 600.dp) 30.dp else 36.dp
        val available = maxHeight - logoSize - profileSize - 16.dp
        val pillSpace = available - 12.dp - (if (kids) 0.dp else 7.dp)
        val spacing = if (pillSpace / count >= 54.dp) 6.dp else 3.dp
        val itemSize = ((pillSpace - spacing * (count - 1)) / count).coerceIn(34.dp, 48.dp)
        Column(
            modifier = Modifier.fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Logo(logoSize)
            // This spacer and the one after the pill column share leftover height equally, so the
            // pill column sits centred between the logo and the profile button.
            Spacer(Modifier.weight(1f))
            // Example: with 8 visible tabs and a non-kids profile, count is 9; at maxHeight 500dp,
            // available is 500 - 34 - 30 - 16 = 420dp and pillSpace is 420 - 12 - 7 = 401dp; 401 /
            // 9 is about 44.6dp, under 54dp, so spacing is 3dp and itemSize is (401 - 24) / 9,
            // about 41.9dp; at 700dp the raw size of about 59.9dp is clamped to 48dp. The 12dp
            // matches this column's 6dp padding on both ends.
            Column(
                modifier = (if (Palette.isGlass) {
                    Modifier.glassPanel(RoundedCornerShape(50), false)
                } else {
                    Modifier
                        .shadow(12.dp, RoundedCornerShape(50))
                        .background(pillColor, RoundedCornerShape(50))
                        .border(1.dp, pillEdge, RoundedCornerShape(50))
                }).padding(6.dp),
                verticalArrangement = Arrangement.spacedBy(spacing),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                for (tab in tabs) {
                    PillItem(tab, icon(tab), true, itemSize)
                }
                // For kids profiles the divider and `MORE` item are left out; `count` and
                // `pillSpace` already drop that item and its 7dp, so sizes stay consistent.
                if (!kids) {
                    Box(
                        Modifier
                            .padding(vertical = 2.dp)
                            .height(1.dp)
                            .width(22.dp)
                            .background(Color.White.copy(alpha = 0.18f))
                    )
                    PillItem(Tab.MORE, Icons.Filled.Settings, true, itemSize)
                }
            }
            Spacer(Modifier.weight(1f))
            ProfileButton(profileSize)
        }
    }
}
