/*
 * Draws the app's navigation chrome in Compose: a top bar with wordmark, tabs and (on TV) a clock,
 * a scrolling chip row, a phone header with a profile button and a downloads shortcut, and a
 * floating bottom tab bar. Every piece reads the shared Nav state, the current tab and its back
 * stack, to decide what to highlight. Each piece calls Nav.select to switch tabs. Tab lists always
 * pass through visibleTabs, so a tab hidden by a profile or setting disappears from every bar the
 * same way.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.LiveTv
import io.github.zenvevio.cloudstream.Settings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

// ── Navigation shell ──
// TopNav · SectionChips · PhoneHeader · FloatingBar — auto-hiding chrome.

// Space the content's top inset reserves so rows start just below the top nav.
val TopNavHeight = 84.dp

// Bottom padding that keeps content clear of the floating bottom tab bar.
val PhoneBarSpace = PaddingValues(bottom = TopNavHeight)

/**
 * Section tabs are the content categories shared by the top nav and the chip row. Because filter
 * keeps order, this list order is the on-screen order.
 */
fun sectionTabs(): List<Tab> = visibleTabs(listOf(Tab.HOME, Tab.LIVE, Tab.SPORTS, Tab.MUSIC, Tab.YOUTUBE))
/**
 * Keeps each tab whose rule passes. Tabs with no rule, such as SEARCH and LIBRARY, pass through
 * the else branch. Example: on a kids profile with showMusic off, the section list loses YOUTUBE
 * and MUSIC and keeps HOME, SPORTS and possibly LIVE.
 */
fun visibleTabs(tabs: List<Tab>): List<Tab> = tabs.filter {
    when (it) {
        // YouTube needs both a non-kids profile and the setting turned on.
        Tab.YOUTUBE -> !ProfileUi.current.kids && Settings.showYouTube
        Tab.LIVE -> LiveTv.availableToProfile && Settings.showLiveTv
        Tab.MUSIC -> Settings.showMusic
        Tab.SPORTS -> Settings.showSports
        // Kids profiles never see Extensions or More, whatever the settings say.
        Tab.EXTENSIONS, Tab.MORE -> !ProfileUi.current.kids
        else -> true
    }
}

// ── top nav ──

@Composable
fun TopNav(modifier: Modifier = Modifier) {
    // Always shown off Home; on Home it hides when TopNavState asks for it.
    val home = Nav.tab == Tab.HOME
    // The bar is hidden only when the Home tab is current and hiddenOnHome is set.
    val visible = !home || !TopNavState.hiddenOnHome
    // The lambda offsets by the bar's full height upward, so the bar slides in from and out past
    // the top edge.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn() + slideInVertically { -it },
        exit = fadeOut() + slideOutVertically { -it },
    ) {
        // The root title bar (search pill, profile button) holds the wordmark and the tabs in its start slot.
        TopBar(start = {
            Wordmark()
            // Every tab visibleTabs lets through (Search is the bar's pill); the row scrolls where the bar is short.
            Row(Modifier.weight(1f).padding(start = 16.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (sectionTabs() + visibleTabs(listOf(Tab.LIBRARY, Tab.EXTENSIONS, Tab.MORE))).forEach { TopTab(it) }
            }
            // The clock shows where the bar is TV-wide (1280dp and more).
            if (isTv()) Clock()
        })
    }
}

@Composable
internal fun Wordmark(modifier: Modifier = Modifier) = Row(modifier, verticalAlignment = Alignment.CenterVertically) {
    Text("Stream", color = Palette.text, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = Inter)
    Text("Goat", color = Palette.accent, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = Inter, modifier = Modifier.padding(start = 4.dp))
}

@Composable
internal fun TopTab(tab: Tab) {
    // A tab is highlighted only while Nav.stack is empty, so pushing a page on top of a tab clears
    // the highlight.
    val selected = Nav.tab == tab && Nav.stack.isEmpty()
    val shape = RoundedCornerShape(50)
    // The card modifier supplies the focus scale and the click. Only a selected tab gets the
    // accent pill background, and the padding sits inside that pill.
    Text(
        tab.label,
        color = if (selected) Palette.onAccent else Palette.text.copy(alpha = 0.82f),
        style = MaterialTheme.typography.labelLarge,
        maxLines = 1,
        modifier = Modifier.card(shape = shape, focusScale = 1.06f) { Nav.select(tab) }
            .then(if (selected) Modifier.background(Palette.accentBrush, shape) else Modifier)
            .padding(horizontal = 18.dp, vertical = 10.dp),
    )
}

// ── clock (updates every 20s) ──

@Composable
internal fun Clock(modifier: Modifier = Modifier) {
    // produceState starts with an empty string, so the first frame shows blank text. The loop then
    // runs until Clock leaves composition, which cancels the coroutine while it waits in delay.
    val text by produceState("") {
        // Both formatters are built once per coroutine rather than on each tick. The date uses the
        // default locale, and the time follows the device's 12/24-hour preference.
        val dateFormat = SimpleDateFormat("EEEE, MMMM d", Locale.getDefault())
        val timeFormat = android.text.format.DateFormat.getTimeFormat(App.context)
        while (true) {
            val now = Date()
            value = "${dateFormat.format(now)}  ·  ${timeFormat.format(now)}"
            // Refreshing every 20 seconds means the shown minute can trail the real clock by up to
            // 20 seconds.
            delay(20_000)
        }
    }
    Text(text, style = MaterialTheme.typography.titleMedium, color = Palette.text.copy(alpha = 0.86f), maxLines = 1, modifier = modifier)
}

// ── section chips ──

@Composable
fun SectionChips(modifier: Modifier = Modifier) {
    // The horizontal scroll keeps a long section list reachable on narrow screens. A chip is
    // selected from Nav.tab alone and, unlike TopTab, ignores the back stack.
    Row(
        modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) { sectionTabs().forEach { tab -> Chip(tab.label, Nav.tab == tab) { Nav.select(tab) } } }
}

// ── header (phone) ──

@Composable
fun PhoneHeader(modifier: Modifier = Modifier) = Row(
    modifier.fillMaxWidth().statusBarsPadding().padding(start = 12.dp, end = 16.dp, top = 6.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    ProfileButton(size = 46.dp)
    // weight(1f) lets the greeting take the width left between the profile button and the
    // downloads pill. A long profile name is cut with an ellipsis.
    Column(Modifier.padding(start = 6.dp).weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        Text("Profile ▾", style = MaterialTheme.typography.bodySmall, maxLines = 1)
        Text("Hello, ${ProfileUi.current.name}", style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // This is a translucent pill-shaped frame around the downloads button.
    Row(
        Modifier
            .background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(50))
            .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(50))
            .padding(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Downloads shortcut: opens the Library tab straight on its downloads page.
        RoundButton(Icons.Filled.Download, description = "Downloads",size = 42.dp) { openLibraryDownloads = true; Nav.select(Tab.LIBRARY) }
    }
}

// ── floating bottom bar — capsule tabs, the selected tab expands into a solid pill with its label ──

@Composable
fun FloatingBar() {
    // The bottom bar uses its own tab set. visibleTabs removes Extensions and More for kids
    // profiles.
    val items = visibleTabs(listOf(Tab.HOME, Tab.SEARCH, Tab.LIBRARY, Tab.EXTENSIONS, Tab.MORE))
    // Any visible section tab maps to HOME, so the home item stays lit while browsing a section.
    // Example: with Nav.tab at SPORTS, current becomes HOME. A section tab hidden by visibleTabs
    // is not in the list and stays as itself, so no bar item lights up.
    val current = if (Nav.tab in sectionTabs()) Tab.HOME else Nav.tab
    Box(Modifier.fillMaxWidth().navigationBarsPadding().padding(top = 6.dp, bottom = 10.dp), contentAlignment = Alignment.Center) {
        NavArea("bottom bar", listOf(FocusDirection.Down)) { nav ->
            Row(nav.barGlass(RoundedCornerShape(50), elevation = 16).padding(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                items.forEach { t -> BarItem(t, current == t && Nav.stack.isEmpty()) }
            }
        }
    }
}

@Composable
private fun BarItem(tab: Tab, selected: Boolean) {
    val shape = RoundedCornerShape(50)
    // animateContentSize comes after card, so the width change animates when a selected item grows
    // its label.
    val base = Modifier
        .card(shape = shape, focusScale = 1.08f) { Nav.select(tab) }
        .animateContentSize()
    Row(
        base.background(if (selected) Color.White else Color.White.copy(alpha = 0.07f), shape)
            .height(48.dp)
            .padding(horizontal = if (selected) 18.dp else 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dark tint keeps the icon readable on the solid white pill of the selected item.
        Icon(barIcon(tab), tab.label, Modifier.size(22.dp), tint = if (selected) Color(0xFF14181A) else Palette.text)
        if (selected) Text(tab.label, style = MaterialTheme.typography.labelLarge, color = Color(0xFF14181A), maxLines = 1, modifier = Modifier.padding(start = 8.dp))
    }
}

/**
 * Any tab without its own case, such as MORE, gets the settings gear.
 */
private fun barIcon(tab: Tab): ImageVector = when (tab) {
    Tab.HOME -> Icons.Filled.Home
    Tab.SEARCH -> Icons.Filled.Search
    Tab.LIBRARY -> Icons.Filled.VideoLibrary
    Tab.EXTENSIONS -> Icons.Filled.Extension
    else -> Icons.Filled.Settings
}
