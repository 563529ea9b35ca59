/*
 * Builds the app's top-level Compose shell and routes navigation state to screen content. AppRoot
 * reads Nav.top and Nav.tab, then picks a wide top-nav layout (TV, or wider than tall) or a phone
 * column layout, and publishes that choice through LocalWide. It also publishes the haze state
 * through Glass.LocalHaze. It then shows either a full-screen player surface or a shell with
 * Content, nav bars and the mini player, followed by app-wide dialogs. Content keeps saved state
 * per tab and per destination in the single SaveableStateHolder that AppRoot creates. TvScale
 * shrinks density on narrow TV windows so layouts always see at least 1280dp of width.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import io.github.zenvevio.cloudstream.Music
import io.github.zenvevio.cloudstream.Settings

/**
 * Dynamic local: only readers recompose when the value flips, for example on rotation or resize;
 * it is false anywhere outside AppRoot's provider.
 */
val LocalWide = compositionLocalOf { false }

/**
 * Static local with a 0.dp default; changing a provided value recomposes the whole providing
 * subtree instead of tracking individual readers.
 */
val LocalBottomInset = staticCompositionLocalOf { 0.dp }

/** True when the wide top-nav shell is shown (TV, or wider than tall). */
@Composable
fun isWide(): Boolean = LocalWide.current

/** Icon for a tab. */
internal fun icon(tab: Tab): ImageVector = when (tab) {
    // The when has no else branch, so adding a Tab entry fails to compile until it gets an icon
    // here.
    Tab.HOME -> Icons.Filled.Home
    Tab.LIVE -> Icons.Filled.LiveTv
    Tab.SEARCH -> Icons.Filled.Search
    Tab.LIBRARY -> Icons.Filled.VideoLibrary
    Tab.YOUTUBE -> Icons.Filled.SmartDisplay
    Tab.SPORTS -> Icons.Filled.SportsSoccer
    Tab.MUSIC -> Icons.Filled.MusicNote
    Tab.EXTENSIONS -> Icons.Filled.Extension
    Tab.MORE -> Icons.Filled.MoreHoriz
}

/**
 * TV only (no-op elsewhere): when the window is narrower than 1280dp, the density is
 * replaced so that the window's width becomes exactly 1280dp, keeping the font scale.
 */
@Composable
fun TvScale(content: @Composable () -> Unit) {
    if (!isTv()) { content(); return }
    val base = LocalDensity.current
    // The container size is in pixels, so it is compared to dp only after dividing by density.
    val containerW = LocalWindowInfo.current.containerSize.width
    // containerSize can be 0: fall back to the display width.
    val havePx = if (containerW > 0) containerW
                 else LocalContext.current
                     .resources.displayMetrics.widthPixels
    // Example: a 1920px window at density 2.0 is 960dp, below 1280, so scaling applies.
    val curW = havePx / base.density
    if (curW >= 1280f) { content(); return }
    // Continuing the example: rf = 1920 / 1280 = 1.5, and 1920px / 1.5 gives exactly 1280dp. rf is
    // always below the old density here, so content only ever gets smaller.
    val rf = havePx.toFloat() / 1280f
    CompositionLocalProvider(
        LocalDensity provides
            Density(rf, base.fontScale),
    ) { content() }
}

/**
 * Root: wires the Nav stack into one of two navigation shells.
 *  - Wide (TV, or wider than tall): top-nav shell.
 *  - Phone: column with optional section chips, the content, the mini player and the floating bar.
 * Full-screen surfaces (player, web player) replace either shell.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AppRoot() {
    // A null top means no screen is pushed and the current tab's root screen is shown.
    val screen = Nav.top
    // Created above both shells, so saved tab and screen state survives switching between the wide
    // and phone layouts.
    val tabHolder = rememberSaveableStateHolder()
    // Back pops the stack, or returns to Home.
    BackHandler(Nav.stack.isNotEmpty() || Nav.tab != Tab.HOME) { Nav.back() }
    // Leaving the Music tab pauses playback unless background music is enabled.
    LaunchedEffect(Nav.tab) {
        if (Nav.tab != Tab.MUSIC && Music.current != null && !Settings.musicBackground) {
            Music.pauseForLeaving()
        }
    }
    // keeper is the modifier FocusKeeperRoot hands back, and it is applied to the root box below.
    FocusKeeperRoot { keeper ->
    val hazeState = remember { HazeState() }
    BoxWithConstraints(keeper.fillMaxSize().background(Palette.background)) {
        // Glass theme: a backdrop layer that glass surfaces blur through the haze state.
        if (ThemeState.mode == ThemeMode.GLASS) {
            GlassBackdrop(
                Modifier.fillMaxSize().hazeSource(hazeState, zIndex = 0f))
        }
        // Example: a landscape phone at 800x400dp counts as wide and gets the top-nav shell.
        val wide = isTv() || maxWidth > maxHeight
        CompositionLocalProvider(
            LocalWide provides wide,
            // No haze for the full-screen player surfaces.
            Glass.LocalHaze provides
                if (screen !is Screen.Player && screen !is Screen.WebPlayer) hazeState else null,
            // TV: minimal bring-into-view scrolling.
            *(if (isTv()) arrayOf<ProvidedValue<*>>(LocalBringIntoViewSpec provides minimalScroll)
              else emptyArray<ProvidedValue<*>>()),
        ) {
        // Full-screen surfaces (player, web player) replace the shell and the app-wide dialogs.
        when (screen) {
            is Screen.Player -> { PlayerScreen(screen); return@CompositionLocalProvider }
            is Screen.WebPlayer -> { WebPlayerScreen(screen); return@CompositionLocalProvider }
            else -> {}
        }

        if (wide) {
            // Wide: top-nav shell. Root screens other than Home sit below the bar;
            // Home and pushed screens fill the whole area.
            Box(Modifier.fillMaxSize()) {
                // Home at root is the only root screen drawn under the top nav rather than below
                // it.
                val isHome = screen == null && Nav.tab == Tab.HOME
                Box(Modifier.fillMaxSize()
                    .hazeSource(hazeState, zIndex = 1f)
                    .then(if (screen == null && !isHome) Modifier.statusBarsPadding().padding(top = TopNavHeight) else Modifier)) {
                    Content(screen, tabHolder)
                }
                // Pushed screens get no top nav and no mini player; they fill the whole area.
                if (screen == null) {
                    // Root screens: top nav and a width-limited mini player at the bottom.
                    TopNav(Modifier.align(Alignment.TopCenter))
                    MiniPlayer(Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp)
                        .widthIn(max = 720.dp))
                }
            }
        } else {
            // Phone: section chips above section tabs other than Home, then the content.
            Column(Modifier.fillMaxSize()) {
                // Chips appear only at a tab root, for section tabs, and never on Home.
                val showChips = screen == null &&
                    sectionTabs().contains(Nav.tab) && Nav.tab != Tab.HOME
                // The weight lets the mini player and floating bar take only their natural height
                // at the bottom.
                Column(Modifier.weight(1f)) {
                    if (showChips) {
                        SectionChips(Modifier.statusBarsPadding())
                    }
                    Box(Modifier.weight(1f)
                        .hazeSource(hazeState, zIndex = 1f)) {
                        Content(screen, tabHolder)
                    }
                }
                if (screen == null) {
                    // Root screens: mini player above the floating bar.
                    MiniPlayer(Modifier.padding(top = 6.dp))
                    FloatingBar()
                }
            }
        }

        // App-wide overlays and dialogs, shown in both shells.
        ProfileOverlays()
        UpdateDialog()
        DownloadChooserDialog()

        ConfirmDialog()

        CrashDialog()

        CloudDialogs()
        } // CompositionLocalProvider
    }
    } // FocusKeeperRoot
}

/** Content for the current screen, or the current tab's root screen. */
@Composable
private fun Content(screen: Screen?, holder: SaveableStateHolder) {
    // Root tab screens keep their saved state per tab.
    when (screen) {
        // Each tab has its own key, so switching tabs restores each tab's scroll and input state.
        null -> holder.SaveableStateProvider(key = Nav.tab.name) {
            when (Nav.tab) {
                Tab.HOME -> HomeScreen(Modifier)
                // Its state is keyed by the tab name, not as "catalog|community|LiveTv", so it
                // stays separate from a pushed catalog of the same section.
                Tab.LIVE -> LiveTvScreen(Modifier)
                Tab.SEARCH -> SearchScreen(Modifier)
                Tab.LIBRARY -> LibraryScreen(Modifier)
                Tab.YOUTUBE -> YouTubeScreen(Modifier)
                Tab.SPORTS -> SportsScreen(Modifier)
                Tab.MUSIC -> MusicScreen(Modifier)
                Tab.EXTENSIONS -> ExtensionsScreen(Modifier)
                Tab.MORE -> SettingsScreen()
            }
        }
        // Keyed by destination so different screens don't share saved state.
        is Screen.Details -> holder.SaveableStateProvider(key = "details|${screen.apiName}|${screen.url}") {
            DetailsScreen(screen)
        }
        is Screen.Catalog -> holder.SaveableStateProvider(key = "catalog|${screen.apiName}|${screen.sectionName}") {
            CatalogScreen(screen)
        }
        is Screen.Repository -> holder.SaveableStateProvider(key = "repo|${screen.url}") {
            RepositoryScreen(screen)
        }
        Screen.Discover -> holder.SaveableStateProvider(key = "discover") {
            DiscoverScreen()
        }
        is Screen.ProviderTests -> ProviderTestsScreen()
        is Screen.AddFromPhone -> AddFromPhoneScreen()
        is Screen.SettingsPage -> holder.SaveableStateProvider(key = "settings|${screen.section}") {
            SettingsPageScreen(screen)
        }
        // Player screens are shown by AppRoot itself.
        is Screen.Player, is Screen.WebPlayer -> {}
    }
}

/** Root title bar: a start slot + search pill + profile button. */
@Composable
fun TopBar(modifier: Modifier = Modifier, start: @Composable RowScope.() -> Unit = {}) {
    // Root title bar is a horizontal nav row (start slot + search + profile).
    NavArea(
        "top bar", listOf(FocusDirection.Up)) {
    // NavArea's modifier comes first and the caller's modifier is chained after it; padding is
    // applied after status-bar padding.
    Row(it.then(modifier).fillMaxWidth().statusBarsPadding().padding(horizontal = 24.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        start()
        Spacer(Modifier.weight(1f))
        // 50 means percent of the smaller side, which rounds the ends fully into a pill.
        val pill = RoundedCornerShape(50)
        Row(
            Modifier.card(pill, onClick = { Nav.searchHome() })
                .background(Color.Black.copy(alpha = 0.35f), RoundedCornerShape(50))
                .padding(horizontal = 16.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
            Text("Search", style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(start = 8.dp))
        }
        Spacer(Modifier.width(10.dp))
        ProfileButton(30.dp, true)
    }
    } // NavArea
}
