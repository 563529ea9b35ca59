/*
 * Builds the settings screen: a column of section cards and, on wide layouts, a detail panel
 * beside it that shows the selected section. The `selected` state links the two: tapping a card on
 * a wide layout changes `selected`, and the panel re-renders it through `SectionContent`. On
 * narrow layouts a tap instead opens a separate `SettingsPage` through `Nav`, and no card is
 * highlighted. On TV, D-pad up/down inside the panel goes first to `FocusKeeper.moveLine` with the
 * panel's measured bounds.
 */
package io.github.zenvevio.cloudstream.ui

import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

/** One settings item/category. [text] is the card description shown in the phone list. */
private enum class Section(val title: String, val text: String, val icon: ImageVector) {
    /**
     * Entry order sets the card order in the list, and PROFILES is also the default selection.
     */
    PROFILES("Profiles", "Switch profile or manage profiles", userIcon),
    PLAYER("Player", "Skip times, autoplay & default quality", Icons.Filled.PlayArrow),
    SUBTITLES("Subtitles", "Size, color, background & opacity", Icons.Filled.ClosedCaption),
    PROVIDERS("Providers", "Data sources, images & translation", Icons.Filled.Dns),
    EXTENSIONS("Extensions", "Enable, disable, install or remove", Icons.Filled.Extension)
}

@Composable
fun SettingsScreen() {
    // On wide layouts the content is wrapped in `WideScreen` and no back handler is installed
    // here. The `return` keeps the content from being composed a second time.
    if (isWide()) { WideScreen { SettingsScreenContent() }; return }
    // Narrow layouts only: system back goes to `Nav.back()`.
    androidx.activity.compose.BackHandler { Nav.back() }
    SettingsScreenContent()
}

@Composable
private fun SettingsScreenContent() {
    // `rememberSaveable` keeps the chosen section across recreation, so a rotation does not reset
    // the panel to PROFILES.
    var selected by rememberSaveable { mutableStateOf(Section.PROFILES) }
    val wide = isWide()
    val listFocus = remember { FocusRequester() }
    // `listFocus` is passed in here and is attached below only to the highlighted row, so it
    // targets the currently selected card.
    val (detailModifier, listModifier) = backToHeaderPair(listFocus)
    Row(Modifier.fillMaxSize().statusBarsPadding()) {
        // Section list (left).
        Column(
            listModifier
                .then(if (wide) Modifier.width(300.dp) else Modifier.fillMaxWidth())
                .fillMaxHeight().verticalScroll(rememberScrollState()).padding(16.dp).padding(bottom = LocalBottomInset.current),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(Modifier.padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Settings", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
                if (!wide) ProfileButton(32.dp)
            }
            Section.values().forEach { section ->
                val isSelected = wide && selected == section
                Row(
                    Modifier.fillMaxWidth()
                        .then(if (isSelected) Modifier.focusRequester(listFocus) else Modifier)
                        .card(RoundedCornerShape(10.dp), 1.02f) {
                            // EXTENSIONS is checked before width, so it always switches tabs and
                            // never becomes `selected`. That is why its branch in `SectionContent`
                            // is empty. Otherwise, wide sets `selected`, and narrow opens a page
                            // keyed by the enum name, e.g. `"PLAYER"`.
                            if (section == Section.EXTENSIONS) Nav.select(Tab.EXTENSIONS)
                            else if (wide) selected = section else Nav.open(Screen.SettingsPage(section.name))
                        }
                        .background(if (isSelected) Palette.accent.copy(alpha = 0.18f) else Color.Transparent, RoundedCornerShape(10.dp))
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        section.icon, contentDescription = null,
                        tint = if (isSelected) Palette.accent else Palette.muted,
                    )
                    Column(
                        Modifier.weight(1f).padding(start = 14.dp),
                    ) {
                        Text(section.title, style = MaterialTheme.typography.titleMedium)
                        if (!wide) Text(section.text, style = MaterialTheme.typography.bodySmall)
                    }
                    // The chevron and the description text appear only on narrow cards, which lead
                    // to a separate page.
                    if (!wide) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Palette.muted)
                }
            }
        }
        // Holds the panel's bounds in root coordinates. It stays null until the first layout pass
        // and is refreshed on every reposition.
        var area by remember { mutableStateOf<Rect?>(null) }
        // Detail panel (wide only).
        if (wide) {
            // `onGloballyPositioned` comes before `verticalScroll` and `padding`, so `area` is the
            // visible panel frame rather than the scrolled content.
            Column(
                detailModifier.weight(1f).fillMaxHeight()
                    .onGloballyPositioned { area = it.boundsInRoot() }
                    // On TV, D-pad up/down is handed to FocusKeeper within this panel's bounds.
                    .onPreviewKeyEvent { e ->
                        val keyCode = e.nativeKeyEvent.keyCode
                        var handled = false
                        // Only KeyDown on a TV is examined. Key-up events and other keys fall
                        // through untouched.
                        if (isTv() && e.type == KeyEventType.KeyDown && (keyCode == KEYCODE_DPAD_DOWN || keyCode == KEYCODE_DPAD_UP)) {
                            val rect = area
                            // If the panel has not been measured yet, or `moveLine` returns false,
                            // the event stays unhandled and normal focus search moves focus
                            // instead.
                            if (rect != null && FocusKeeper.moveLine(keyCode == KEYCODE_DPAD_DOWN, rect)) handled = true
                        }
                        // `true` consumes the key in the preview pass, before any child in the
                        // panel sees it.
                        handled
                    }
                    .verticalScroll(rememberScrollState()).padding(24.dp).widthIn(max = 760.dp),
            ) {
                Text(selected.title, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(bottom = 12.dp))
                SectionContent(selected)
            }
        }
    }
}

@Composable
private fun SectionContent(section: Section) {
    // This is called only from the wide detail panel, which is why each settings composable
    // receives `panel = true`.
    when (section) {
        Section.PROFILES -> ProfilesPanel()
        Section.PLAYER -> PlayerSettings(panel = true)
        Section.SUBTITLES -> SubtitleSettings(panel = true)
        Section.PROVIDERS -> ProvidersSettings(panel = true)
        Section.EXTENSIONS -> {} // opens a tab, not a panel
    }
}
