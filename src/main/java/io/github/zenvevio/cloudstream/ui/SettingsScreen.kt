/*
 * Renders the settings screen and chooses how it scrolls focused items into view based on the
 * device type.
 */
package io.github.zenvevio.cloudstream.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.CloudStreamApp
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.DnsProvider
import io.github.zenvevio.cloudstream.Engine
import io.github.zenvevio.cloudstream.GlitchReport
import io.github.zenvevio.cloudstream.Hidden
import io.github.zenvevio.cloudstream.I18n
import io.github.zenvevio.cloudstream.Images
import io.github.zenvevio.cloudstream.LiveTv
import io.github.zenvevio.cloudstream.MdbList
import io.github.zenvevio.cloudstream.Memory
import io.github.zenvevio.cloudstream.Metadata
import io.github.zenvevio.cloudstream.MusicCharts
import io.github.zenvevio.cloudstream.Network
import io.github.zenvevio.cloudstream.Picture
import io.github.zenvevio.cloudstream.R
import io.github.zenvevio.cloudstream.Settings
import io.github.zenvevio.cloudstream.Torrents
import io.github.zenvevio.cloudstream.Trackers
import io.github.zenvevio.cloudstream.Unblock
import io.github.zenvevio.cloudstream.WeTrakr
import io.github.zenvevio.cloudstream.player.EngineKind
import io.github.zenvevio.cloudstream.player.PlayerSource
import io.github.zenvevio.cloudstream.player.Zoom
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * On TV, provides [minimalScroll] as the bring-into-view spec so focus changes scroll the
 * settings as little as possible. On other devices the content keeps the default behavior.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun TvCalmScroll(content: @Composable () -> Unit) {
    if (isTv()) {
        // The override reaches only scrollables composed inside content; everything outside keeps
        // the inherited spec.
        CompositionLocalProvider(LocalBringIntoViewSpec provides minimalScroll, content = content)
    } else {
        content()
    }
}

/*
 * Builds the settings screen: a column of section cards and, on wide layouts, a detail panel
 * beside it that shows the selected section. The `selected` state links the two: tapping a card on
 * a wide layout changes `selected`, and the panel re-renders it through `SectionContent`. On
 * narrow layouts a tap instead opens a separate `SettingsPage` through `Nav`, and no card is
 * highlighted. On TV, D-pad up/down inside the panel goes first to `FocusKeeper.moveLine` with the
 * panel's measured bounds.
 */
@Composable
fun SettingsScreen() {
    // On wide layouts the content is wrapped in `TvCalmScroll` and no back handler is installed
    // here. The `return` keeps the content from being composed a second time.
    if (isWide()) { TvCalmScroll { SettingsScreenContent() }; return }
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

/*
 * Renders one settings page. The screen's section string becomes a Section constant, the section's
 * title goes into a back bar, and the matching section body is drawn below it in a scrollable,
 * padded column. Heading and Hint give section bodies a shared style for titles and explanatory
 * lines.
 */
@Composable
fun SettingsPageScreen(screen: Screen.SettingsPage) {
    // Section.valueOf matches the string exactly against constant names and throws
    // IllegalArgumentException when none matches, so screen.section must hold a Section name such
    // as "GENERAL".
    val section = Section.valueOf(screen.section)
    TvCalmScroll {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            BackBar(section.title)
            // Only this inner column scrolls, so the back bar above it stays in place while a long
            // section body moves.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) { SectionContent(section) }
        }
    }
}

@Composable
private fun SectionContent(section: Section) {
    // Each Section constant maps to exactly one body, so a new constant needs its own branch here.
    when (section) {
        Section.GENERAL -> GeneralSection()
        Section.PROFILES -> ProfilesSection()
        Section.HIDDEN -> HiddenTitlesSection()
        Section.APPEARANCE -> AppearanceSection()
        Section.PROVIDERS -> ProvidersSection()
        // The extensions section has no body on this page.
        Section.EXTENSIONS -> {}
        Section.PLAYER -> PlayerSection()
        Section.LIVETV -> LiveTvSection()
        Section.MUSIC -> MusicSettings()
        Section.YOUTUBE -> YouTubeSettings()
        Section.WETRAKR -> WeTrakrSection()
        Section.TRACKING -> TrackingSection()
        Section.METADATA -> MetadataSection()
        Section.NETWORK -> NetworkSection()
        Section.LOGS -> AppLogsSection()
        Section.BACKUP -> BackupSection()
        Section.ABOUT -> AboutSection()
    }
}

/** Section heading in the accent colour. */
@Composable
fun Heading(text: String) {
    // The top padding is larger than the bottom so a heading sits apart from the settings before
    // it and close to the ones it introduces.
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        color = Palette.accent,
        modifier = Modifier.padding(top = 20.dp, bottom = 8.dp),
    )
}

/** A one-line field for a key or a search, with [hint] as its placeholder. */
@Composable
private fun KeyRow(label: String, value: String, onChange: (String) -> Unit, hint: String) {
    var text by remember { mutableStateOf(value) }
    OutlinedTextField(
        value = text,
        onValueChange = { text = it; onChange(it) },
        modifier = Modifier.remoteStop().fillMaxWidth().padding(vertical = 4.dp),
        label = { Text(label) },
        placeholder = { Text(hint) },
        singleLine = true,
    )
}

/** Small explanatory line under a setting. */
@Composable
fun Hint(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(vertical = 4.dp),
    )
}

/*
 * Builds the appearance part of the settings screen as one composable that lays out headings,
 * switches and choice chips for animation, language, theme, logo, layout, text size, home, tabs,
 * memory and pictures. Most rows copy a Settings value into remembered Compose state once, show
 * that state, and on change write the value to both the local state and Settings, so the row
 * redraws at once while the choice is stored. A few rows read their selection straight from a
 * shared holder such as ThemeState, TextSize or Settings instead. Memory and picture changes also
 * clear image caches so new limits apply to the next loads.
 */
@Composable
private fun AppearanceSection() {
    // The remembered copy is read from Settings only on first composition; after that the switch
    // callback keeps it and Settings in step.
    var animation by remember { mutableStateOf(Settings.startupAnimation) }
    SwitchRow(
        title = "Startup animation",
        subtitle = "The short Stream Goat intro when the app opens (tap to skip).",
        checked = animation,
    ) {
        animation = it
        Settings.startupAnimation = it
    }

    Heading("Language")
    // Chips are the language map's keys, labelled with the map's values; selection compares
    // against Settings.appLanguage directly rather than local state, and a tap goes only through
    // I18n.change.
    ChoiceChips(
        items = I18n.languages.keys.toList(),
        label = { code -> I18n.languages.getValue(code) },
        selected = { it == Settings.appLanguage },
    ) { code -> I18n.change(code) }
    Hint("The app's own words. Titles, plots and extension names come from the extensions.")

    ThemeSettings()

    Heading("Logo")
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each pair holds a rainbow flag and its label, giving two cards. The selected card gets
        // an accent-tinted background and a 2 dp accent border, the other gets surfaceHigh and no
        // border; a tap passes that card's flag to ThemeState.changeLogo.
        listOf(true to "Rainbow", false to "Theme colour").forEach { (rainbow, label) ->
            val sel = ThemeState.logoRainbow == rainbow
            Column(
                modifier = Modifier
                    .card(RoundedCornerShape(14.dp)) { ThemeState.changeLogo(rainbow) }
                    .background(
                        if (sel) Palette.accent.copy(alpha = 0.22f) else Palette.surfaceHigh,
                        RoundedCornerShape(14.dp),
                    )
                    .then(
                        if (sel) Modifier.border(2.dp, Palette.accent, RoundedCornerShape(14.dp))
                        else Modifier
                    )
                    .padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The preview draws the goat mark at 46 dp on a 64 dp black tile with the card's
                // own rainbow flag, so each card shows its style whichever one is selected.
                Box(
                    modifier = Modifier.size(64.dp)
                        .background(Color.Black, RoundedCornerShape(15.dp)),
                    contentAlignment = Alignment.Center,
                ) { GoatMark(Modifier.size(46.dp), rainbow = rainbow) }
                Text(label, style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 6.dp))
            }
        }
    }
    Hint("Each profile has its own look. The start animation and the offline goat follow the logo.")

    Heading("Layout")
    var layout by remember { mutableStateOf(Settings.layout) }
    // Evaluated on every composition and used only in the Automatic label, for example "Automatic
    // (TV)" when detectTv returns true.
    val detected = if (App.detectTv()) "TV" else "Phone"
    ChoiceChips(
        items = listOf("auto", "phone", "tv"),
        label = {
            when (it) {
                "tv" -> "TV (remote)"
                "phone" -> "Phone (touch)"
                else -> "Automatic ($detected)"
            }
        },
        selected = { it == layout },
    ) { layout = it; Settings.layout = it }
    Hint(
        "Phone/TV changes how the app reacts to touch and the remote; it applies when the app restarts. " +
            "Landscape screens always get the side rail."
    )

    Heading("Home")
    var hero by remember { mutableStateOf(Settings.heroSlider) }
    Heading("Text size")
    // A tap sets TextSize.scale for the running screen and Settings.textScale for storage;
    // selection is an exact float match, so 1.15f lights only the Large chip.
    ChoiceChips(
        items = listOf(0.85f, 1.0f, 1.15f, 1.3f),
        label = {
            when (it) { 0.85f -> "Small"; 1.0f -> "Default"; 1.15f -> "Large"; else -> "Largest" }
        },
        selected = { it == TextSize.scale },
    ) { TextSize.scale = it; Settings.textScale = it }
    SwitchRow("Banner slides through the top titles", null, hero) {
        hero = it; Settings.heroSlider = it
    }
    var antiSpoiler by remember { mutableStateOf(Settings.antiSpoiler) }
    SwitchRow(
        title = "Anti-spoiler",
        subtitle = "Hide pictures and descriptions of episodes you haven't watched.",
        checked = antiSpoiler,
    ) { antiSpoiler = it; Settings.antiSpoiler = it }
    Heading("Tabs")
    var showYouTube by remember { mutableStateOf(Settings.showYouTube) }
    SwitchRow(
        title = "YouTube tab",
        subtitle = "YouTube's TV app: made for Android TV and a remote, not for touch screens. " +
            "Off hides the tab.",
        checked = showYouTube,
    ) {
        // Hiding the tab that is currently open moves navigation to Home so the screen is not left
        // on a hidden tab; the Live TV, Music and Sports switches repeat the same check.
        showYouTube = it; Settings.showYouTube = it
        if (!it && Nav.tab == Tab.YOUTUBE) Nav.select(Tab.HOME)
    }
    var showLive by remember { mutableStateOf(Settings.showLiveTv) }
    SwitchRow(
        title = "Live TV tab",
        subtitle = "Off hides the tab (your sources and favourites stay).",
        checked = showLive,
    ) { showLive = it; Settings.showLiveTv = it; if (!it && Nav.tab == Tab.LIVE) Nav.select(Tab.HOME) }
    var showMusic by remember { mutableStateOf(Settings.showMusic) }
    SwitchRow(
        title = "Music tab",
        subtitle = "Off hides the tab (your playlists and liked songs stay).",
        checked = showMusic,
    ) { showMusic = it; Settings.showMusic = it; if (!it && Nav.tab == Tab.MUSIC) Nav.select(Tab.HOME) }
    var showSports by remember { mutableStateOf(Settings.showSports) }
    SwitchRow(
        title = "Sports tab",
        subtitle = "Off hides the tab (and stops its scores from loading).",
        checked = showSports,
    ) {
        showSports = it; Settings.showSports = it
        if (!it && Nav.tab == Tab.SPORTS) Nav.select(Tab.HOME)
    }

    Heading("Memory use")
    // Options: Automatic (empty string) first, then every Memory.Level by name.
    val memLevels = listOf("") + Memory.Level.entries.map { it.name }
    // Holds either the empty string for Automatic or the name of a Memory.Level, matching the chip
    // values built just above.
    var memLevel by remember { mutableStateOf(Settings.memoryMode) }
    ChoiceChips(
        items = memLevels,
        label = { v ->
            if (v.isEmpty()) "Automatic (${Memory.automatic.label})" else Memory.Level.valueOf(v).label
        },
        selected = { it == memLevel },
    ) { v ->
        memLevel = v
        Settings.memoryMode = v
        // Trace: "" applies Memory.automatic, while "SAVER" applies Memory.Level.valueOf("SAVER").
        // The picture cache (posters and backdrops alike) is cleared afterwards so pictures reload
        // under the new level.
        Memory.applyLevel(if (v.isEmpty()) Memory.automatic else Memory.Level.valueOf(v))
        Images.clearCache()
    }
    // Reads Memory.level, the level in effect, rather than the chip value; the when covers all
    // three levels, so it needs no else branch.
    val levelText = when (Memory.level) {
        Memory.Level.SAVER -> "Saver (light mode): fewer pictures and titles kept in memory, a small video buffer, extensions load two at a time, no blur, no film grain or focus animation, and the banner doesn't slide. For TV sticks and phones with 1\u20132 GB."
        Memory.Level.BALANCED -> "Balanced: for devices with 3\u20134 GB."
        Memory.Level.PERFORMANCE -> "Performance: keeps more in memory for faster scrolling and going back. For devices with 6 GB or more."
    }
    Hint(
        levelText + " This device has " +
            (if (Memory.deviceMb > 0) "%.1f GB".format(Memory.deviceMb / 1024.0) else "unknown") +
            " RAM. Some changes apply after a restart."
    )
    // A snapshot taken on first composition; it changes only when refreshMemStatus runs after the
    // button below.
    var memStatus by remember {
        mutableStateOf("Stream Goat is using ${Memory.usedMb()} MB of ${Memory.maxMb()} MB it may use.")
    }
    fun refreshMemStatus() {
        memStatus = "Stream Goat is using ${Memory.usedMb()} MB of ${Memory.maxMb()} MB it may use."
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(memStatus, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        // Trims memory deeply (images, titles, sessions), asks the JVM for a garbage collection, which is
        // only a request, then rereads the used and maximum figures into the status text.
        PillButton("Free memory now", null, primary = false, enabled = true, onClick = {
            Memory.trim(deep = true)
            System.gc()
            refreshMemStatus()
        })
    }

    Heading("Pictures")
    var lowRes by remember { mutableStateOf(Settings.lowResImages) }
    // Three states: null means Automatic, true low resolution, false full resolution. Clearing the
    // cache after a change makes pictures already held load again at the chosen size.
    ChoiceChips(
        items = listOf(null, true, false),
        label = { value ->
            when (value) { null -> "Automatic"; true -> "Low resolution"; false -> "Full resolution" }
        },
        selected = { it == lowRes },
    ) {
        lowRes = it
        Settings.lowResImages = it
        Images.clearCache()
    }
    // The closing sentence depends on Images.lowMemoryDevice, telling the user whether Automatic
    // picks low resolution on this device.
    Hint(
        "Low resolution loads smaller posters and backdrops and keeps them in less memory: " +
            "smoother on old or low-memory phones and TVs, and less data." +
            if (Images.lowMemoryDevice) " Automatic uses it on this device."
            else " Automatic uses it only on low-memory devices."
    )
    var cacheMb by remember { mutableStateOf(Settings.imageCacheMb) }
    Text("Picture cache on storage", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyMedium)
    // Sizes in megabytes, labelled for example 0 as "None", 250 as "250 MB" and 1000 as "1 GB";
    // the choice is only stored, and a toast says it applies after a restart.
    ChoiceChips(
        items = listOf(0, 100, 250, 500, 1000),
        label = {
            when {
                it == 0 -> "None"
                it >= 1000 -> "1 GB"
                else -> "$it MB"
            }
        },
        selected = { it == cacheMb },
    ) { cacheMb = it; Settings.imageCacheMb = it; App.toast("Applies when the app restarts") }
    // Empties the picture cache right away, separately from the cache size setting, and confirms
    // with a toast.
    PillButton(
        "Clear picture cache", null, primary = false, enabled = true,
        onClick = { Images.clearCache(); App.toast("Picture cache cleared") },
    )

}

/*
 * Builds the player part of the settings screen as one composable that stacks headings, hints,
 * chip rows, switches and text fields. Each control keeps a local Compose state seeded once from
 * Settings, and every pick writes the new value to both that state and Settings at the same
 * moment, so the screen redraws right away and the choice is stored. Enum-backed options travel as
 * their entry names, and the display label is looked up from the entry again. A few hints read the
 * local state so their text follows the current choice.
 */
/**
 * Reading every Settings value only inside remember means it is read once, when the section first
 * enters composition. Later changes made elsewhere show up here only after the section is composed
 * again.
 */
@Composable
private fun PlayerSection() {
    Heading("When you press Play")
    var autoPlay by remember { mutableStateOf(Settings.autoPlay) }
    // Picking a chip updates autoPlay, and the closing hint further down reads it. So that hint's
    // wording switches at once between the automatic start and the sources list.
    ChoiceChips(
        values = listOf(true, false),
        label = { if (it) "Start the best source automatically" else "Let me choose the source" },
        isSelected = { it == autoPlay },
        onSelect = { picked -> autoPlay = picked; Settings.autoPlay = picked }
    )

    Heading("Player engine")
    Hint(
        "Which player plays each kind of source. ExoPlayer is the official CloudStream app's player " +
            "(extensions are made for it); VLC plays almost anything. If one can't play a source, the " +
            "other is tried before another source. You can also switch while watching (the player's " +
            "engine button).",
    )
    // Ask each time which player to use, instead of the per-source defaults below.
    var askEngine by remember { mutableStateOf(Settings.askEngine) }
    val asking = askEngine
    SwitchRow(
        "Ask every time",
        "When a video starts, choose which player plays it.",
        asking,
    ) { askEngine = it; Settings.askEngine = it }

    // The remember call inside this loop gives each source its own state slot. Slots are tied to
    // call position, so this relies on PlayerSource.entries keeping a fixed order.
    PlayerSource.entries.forEach { source ->
        var current by remember { mutableStateOf(Settings.engineFor(source.key)) }
        Text(
            source.label,
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Engines are offered and stored by enum name, and valueOf turns each name back into its
        // label. Because the values come straight from EngineKind.entries, that lookup always
        // finds a match. A stored value that is not one of these names leaves every chip
        // unselected.
        ChoiceChips(
            values = EngineKind.entries.map { it.name },
            label = { EngineKind.valueOf(it).label },
            isSelected = { it == current },
            onSelect = { picked -> current = picked; Settings.setEngineFor(source.key, picked) },
        )
    }

    Heading("Buffering")
    // How much to load before playing and after a seek.
    var startBuffer by remember { mutableStateOf(Settings.startBufferMs) }
    Text("Load before playing (and after a jump)", style = MaterialTheme.typography.bodyMedium)
    // Labels trace as follows: 1000 is below 1500 and shows "1 s (fastest start)". 1500 gives 1.5
    // and shows "1.5 s". 3000 gives "3.0", and removeSuffix trims it to "3 s".
    ChoiceChips(
        values = listOf(1000, 1500, 3000, 5000, 10000),
        label = { ms ->
            if (ms < 1500) "1 s (fastest start)"
            else "${(ms / 1000.0).toString().removeSuffix(".0")} s"
        },
        isSelected = { it == startBuffer },
        onSelect = { picked -> startBuffer = picked; Settings.startBufferMs = picked },
    )
    // How far ahead to keep loading: more means fewer stops but more memory.
    var ahead by remember { mutableStateOf(Settings.bufferAheadSec) }
    Text(
        "Keep loading ahead",
        modifier = Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
    // Values under a minute show in seconds, so 30 becomes "30 s". Larger values use integer
    // minutes, so 180 becomes "3 min" and 600 becomes "10 min".
    ChoiceChips(
        values = listOf(30, 60, 180, 300, 600),
        label = { sec -> if (sec < 60) "$sec s" else "${sec / 60} min" },
        isSelected = { it == ahead },
        onSelect = { picked -> ahead = picked; Settings.bufferAheadSec = picked },
    )
    var memory by remember { mutableStateOf(Settings.bufferMemoryMb) }
    Text(
        "Most memory for the buffer",
        modifier = Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
    // Zero is shown as "Automatic" rather than "0 MB". Every other value shows as plain megabytes.
    ChoiceChips(
        values = listOf(0, 32, 64, 128, 256, 512),
        label = { mb -> if (mb == 0) "Automatic" else "$mb MB" },
        isSelected = { it == memory },
        onSelect = { picked -> memory = picked; Settings.bufferMemoryMb = picked },
    )
    Hint(
        "On slow internet, load more ahead (3 or 5 minutes) and start a little later: the video " +
            "pauses less. On an old or low-memory device keep the memory small; the time ahead is " +
            "cut to what fits (a 4K stream takes about 3 MB a second). If a video keeps stopping " +
            "to load, the player suggests a lower quality or another source.",
    )
    // This hint is rebuilt whenever autoPlay changes, because it reads that state directly.
    Hint(
        if (autoPlay) "The best source (closest to your preferred quality) starts by itself; " +
            "Sources in the player lists the others."
        else "The sources list opens, with a search box and language and quality filters: pick the one you want.",
    )

    Heading("Playback")
    var autoPlayNext by remember { mutableStateOf(Settings.autoPlayNext) }
    val nextOn = autoPlayNext
    SwitchRow(
        "Play the next episode automatically",
        "Counts down from the credits; Cancel stays on this episode",
        nextOn,
    ) { autoPlayNext = it; Settings.autoPlayNext = it }

    var skipButtons by remember { mutableStateOf(Settings.skipButtons) }
    val on = skipButtons
    SwitchRow(
        "Skip intro buttons (anime)",
        "Intro, recap and credits times from AniSkip",
        on,
    ) { skipButtons = it; Settings.skipButtons = it }

    var autoSkip by remember { mutableStateOf(Settings.autoSkip) }
    val autoOn = autoSkip
    SwitchRow("Skip intros automatically (anime)", null, autoOn) {
        autoSkip = it; Settings.autoSkip = it
    }

    Heading("Preferred quality")
    var preferredQuality by remember { mutableStateOf(Settings.preferredQuality) }
    // Zero stands for the "Best" chip, and any other height is shown with a "p" suffix, so 1080
    // becomes "1080p".
    ChoiceChips(
        values = listOf(0, 2160, 1080, 720, 480),
        label = { if (it == 0) "Best" else "${it}p" },
        isSelected = { it == preferredQuality },
        onSelect = { picked -> preferredQuality = picked; Settings.preferredQuality = picked },
    )

    var prepareSources by remember { mutableStateOf(Settings.prepareSources) }
    val prepareOn = prepareSources
    SwitchRow(
        "Find sources before you press Play",
        "When a title's page opens, its sources are looked up in the background, " +
            "so Play starts sooner. Found sources are kept for 20 minutes.",
        prepareOn,
    ) { prepareSources = it; Settings.prepareSources = it }

    // HDR: say which HDR types the screen reports, then let the user choose how HDR video is handled.
    Heading("HDR")
    val context = LocalContext.current
    // The HDR types are fetched once and kept across recompositions. If the context is not an
    // Activity, the safe cast passes null.
    val hdrTypes = remember { Picture.screenHdrTypes(context as? Activity) }
    var hdrOutput by remember { mutableStateOf(Settings.hdrOutput) }
    // Modes are stored as the strings AUTO, ON and OFF. The map covers exactly these keys, so the
    // non-null assertion always finds a label.
    ChoiceChips(
        values = listOf("AUTO", "ON", "OFF"),
        label = { mapOf("AUTO" to "Auto", "ON" to "Always", "OFF" to "Off")[it]!! },
        isSelected = { it == hdrOutput },
        onSelect = { hdrOutput = it; Settings.hdrOutput = it },
    )
    // The hint depends only on whether the list of HDR types is empty. distinct drops repeated
    // types before they are joined, so each one is named once.
    Hint(
        if (hdrTypes.isEmpty())
            "This screen doesn't report HDR support, so HDR video is shown in standard colour."
        else
            "This screen shows ${hdrTypes.distinct().joinToString(", ")}. Auto: sources marked " +
                "HDR or Dolby Vision play in HDR (pinch-to-zoom is off for them; the zoom modes still work)."
    )

    Heading("Wait for sources")
    var timeout by remember { mutableStateOf(Settings.sourcesTimeoutSeconds) }
    // The timeout is stored in whole seconds, and the label simply adds an "s".
    ChoiceChips(
        values = listOf(30, 60, 90, 120),
        label = { "$it s" },
        isSelected = { it == timeout },
        onSelect = { picked -> timeout = picked; Settings.sourcesTimeoutSeconds = picked },
    )

    Heading("Audio language")
    var audioLanguage by remember { mutableStateOf(Settings.audioLanguage) }
    // Language chips, and a field below for any other name.
    LanguageChips(audioLanguage) {
        audioLanguage = it; Settings.audioLanguage = it
    }
    // Typed text is stored exactly as entered, untrimmed, unlike the subtitle field below.
    OutlinedTextField(
        value = audioLanguage,
        onValueChange = { audioLanguage = it; Settings.audioLanguage = it },
        modifier = Modifier
            .remoteStop()
            .fillMaxWidth()
            .padding(top = 8.dp),
        label = { Text("Audio language") },
        singleLine = true,
    )
    Hint(
        "Sources whose names say this language (\"Hindi\", \"Dual audio [Hindi + English]\") come " +
            "first, and in a source with several audio tracks this one is picked. Leave empty for " +
            "the stream's default.",
    )

    Heading("Subtitles")
    var subtitleLang by remember { mutableStateOf(Settings.subtitleLanguage) }
    // The field takes several languages, in order of preference.
    LanguageChips(subtitleLang) {
        subtitleLang = it; Settings.subtitleLanguage = it
    }
    OutlinedTextField(
        value = subtitleLang,
        onValueChange = { typed ->
            subtitleLang = typed; Settings.subtitleLanguage = typed.trim()
        },
        modifier = Modifier
            .remoteStop()
            .fillMaxWidth()
            .padding(top = 8.dp),
        label = { Text("Languages, in order: English, Urdu") },
        singleLine = true,
    )
    Hint(
        "In your order: the first language found is turned on (in the video, else the source's " +
            "subtitles), otherwise the next one. Online subtitles (OpenSubtitles, no account) are " +
            "also in the player's Subtitles menu.",
    )
    var subtitleOnline by remember { mutableStateOf(Settings.subtitleOnline) }
    val online = subtitleOnline
    SwitchRow(
        "Find them online when the source has none",
        "Searches OpenSubtitles for your languages, in the same order.",
        online,
    ) { subtitleOnline = it; Settings.subtitleOnline = it }

    Heading("Sound")
    var levelAudio by remember { mutableStateOf(Settings.levelAudio) }
    val leveling = levelAudio
    SwitchRow(
        "Even out loud and quiet sounds",
        "Quieter music and explosions, clearer voices: good on TVs and at night. Also in the player's Audio menu.",
        leveling,
    ) { levelAudio = it; Settings.levelAudio = it }
    // The strength chips exist only while levelling is on. Turning it off drops the remembered
    // strength, so it is read again from Settings when the row comes back.
    if (levelAudio) {
        var strength by remember { mutableStateOf(Settings.levelStrength) }
        Row(
            modifier = Modifier.padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each pair links a stored strength number to its chip text: 1 is Light, 2 is Medium
            // and 3 is Strong.
            listOf(1 to "Light", 2 to "Medium", 3 to "Strong").forEach { (value, text) ->
                Chip(text, strength == value) {
                    strength = value; Settings.levelStrength = value
                }
            }
        }
    }

    Heading("Picture")
    // Rotation is not offered on TV.
    var orientation by remember { mutableStateOf(Settings.playerOrientation) }
    if (!isTv()) {
        Text(
            "Rotation",
            modifier = Modifier.padding(bottom = 4.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Orientation is stored as one of the four keys listed here. The label map covers all of
        // them, so the non-null assertion always finds a label.
        ChoiceChips(
            values = listOf("VIDEO", "LANDSCAPE", "PORTRAIT", "AUTO"),
            label = {
                mapOf(
                    "VIDEO" to "As the video",
                    "LANDSCAPE" to "Landscape",
                    "PORTRAIT" to "Portrait",
                    "AUTO" to "As the device is held",
                )[it]!!
            },
            isSelected = { it == orientation },
            onSelect = { orientation = it; Settings.playerOrientation = it },
        )
    }
    var playerZoom by remember { mutableStateOf(Settings.playerZoom) }
    Text(
        "Picture size",
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
    // Zoom modes follow the same pattern as the engine chips: they are stored by entry name and
    // labelled through valueOf.
    ChoiceChips(
        values = Zoom.entries.map { it.name },
        label = { Zoom.valueOf(it).label },
        isSelected = { it == playerZoom },
        onSelect = { picked -> playerZoom = picked; Settings.playerZoom = picked },
    )
    Hint("The player's resize button switches between Fit, Fill and Stretch with one tap.")

    // The torrent options are drawn last, so they appear below the picture settings.
    TorrentSettings()

}

// Getters and setters for the remembered states of PlayerSection.
private fun PlayerSection_lambda_1(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    // Reads the current value of a remembered Boolean state; reading `value` inside composition
    // subscribes the caller, so it recomposes when the state changes.
    return state.value
}

/**
 * Writes a remembered Boolean state; Compose schedules a recomposition of every reader of that
 * state, which is how a switch redraws after a tap.
 */
private fun PlayerSection_lambda_2(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun PlayerSection_lambda_7(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

private fun PlayerSection_lambda_8(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * String states such as this one have only a getter here; their writes go through the combined
 * handlers below, which also persist the value.
 */
private fun PlayerSection_lambda_10_1(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

/**
 * Handles a choice for one player source: it first passes the chosen string and the state to
 * setPlayer10, then stores it in Settings keyed by `source.key`, so each source
 * keeps its own engine choice.
 */
private fun PlayerSection_lambda_10_6_0(source: PlayerSource, state: androidx.compose.runtime.MutableState<String>, it: String): kotlin.Unit {
    setPlayer10(state, it)
    Settings.setEngineFor(source.key, it)
    return kotlin.Unit
}

/**
 * Int state getter; each Int getter is paired with the setter that follows it, and both act only
 * on the state object they are given.
 */
private fun PlayerSection_lambda_12(state: androidx.compose.runtime.MutableState<Int>): Int {
    return state.value
}

private fun PlayerSection_lambda_13(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}

private fun PlayerSection_lambda_18(state: androidx.compose.runtime.MutableState<Int>): Int {
    return state.value
}

private fun PlayerSection_lambda_19(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}

private fun PlayerSection_lambda_24(state: androidx.compose.runtime.MutableState<Int>): Int {
    return state.value
}

private fun PlayerSection_lambda_25(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}

private fun PlayerSection_lambda_30(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

private fun PlayerSection_lambda_31(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun PlayerSection_lambda_34(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

private fun PlayerSection_lambda_35(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun PlayerSection_lambda_38(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

private fun PlayerSection_lambda_39(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun PlayerSection_lambda_42(state: androidx.compose.runtime.MutableState<Int>): Int {
    return state.value
}

private fun PlayerSection_lambda_43(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}

private fun PlayerSection_lambda_48(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

private fun PlayerSection_lambda_49(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun PlayerSection_lambda_53(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

private fun PlayerSection_lambda_59(state: androidx.compose.runtime.MutableState<Int>): Int {
    return state.value
}

private fun PlayerSection_lambda_60(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}

private fun PlayerSection_lambda_65(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

private fun PlayerSection_lambda_70(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

private fun PlayerSection_lambda_75(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

private fun PlayerSection_lambda_76(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun PlayerSection_lambda_79(state: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return state.value
}

private fun PlayerSection_lambda_80(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun PlayerSection_lambda_83(state: androidx.compose.runtime.MutableState<Int>): Int {
    return state.value
}

private fun PlayerSection_lambda_84(state: androidx.compose.runtime.MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * Handles a tap on one strength level: it puts `level` into the remembered Int state through
 * PlayerSection_lambda_84 so the UI updates, then saves the same value with
 * `Settings.levelStrength`; for level 2 both the state and the setting end up as 2.
 */
private fun PlayerSection_lambda_85_0_0_0(level: Int, state: androidx.compose.runtime.MutableState<Int>): kotlin.Unit {
    PlayerSection_lambda_84(state, level)
    Settings.levelStrength = level
    return kotlin.Unit
}

private fun PlayerSection_lambda_87(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

private fun PlayerSection_lambda_93(state: androidx.compose.runtime.MutableState<String>): String {
    return state.value
}

@Composable
fun MusicSettings() {
    Heading("Charts")
    MusicChoices()
    Heading("Playing")
    // `remember` reads `Settings.musicBackground` only the first time this composable enters
    // composition; after that the switch shows the remembered state, not a fresh read of Settings.
    val background = remember { mutableStateOf(Settings.musicBackground) }
    SwitchRow(
        title = "Play in the background",
        description = "Music keeps playing after you leave Music (it always does with the screen off). Its notification controls it.",
        checked = background.value,
    ) { v ->
        background.value = v
        // Both writes are needed: the state write makes the switch redraw, and the Settings write
        // keeps the choice once this screen is left and `remember` starts over.
        Settings.musicBackground = v
    }
    // Same pattern as the background switch, seeded once from `Settings.musicHighQuality`.
    val quality = remember { mutableStateOf(Settings.musicHighQuality) }
    SwitchRow(
        title = "High quality",
        description = "The best sound YouTube has. Off: up to 160 kbps, less data.",
        checked = quality.value,
    ) { v ->
        quality.value = v
        Settings.musicHighQuality = v
    }
    PillButton(
        "Run the setup again",
        null,
        Modifier.padding(top = 10.dp),
        false,
        true,
    ) {
        // The setup flag is cleared before navigating, so the Music tab sees `musicSetupDone` as
        // false when it is selected.
        Settings.musicSetupDone = false
        Nav.select(Tab.MUSIC)
    }
}

/*
 * Builds the settings screen as Compose content: SettingsScreen stacks a title, a short
 * explanation and the chip groups for sources, quality, search scope and music under section
 * headers. MusicChoices keeps local Compose state for the country, the chosen languages and
 * whether the menu is open. That state is seeded from Settings, and every pick is written straight
 * back to Settings, so the screen and the stored values stay in step. SectionTitle and Hint give
 * headers and grey notes one shared style.
 */
@Composable fun MusicChoices() {
    // Default the country from the device locale when none is saved yet.
    var country by remember { mutableStateOf(Settings.musicCountry.ifBlank { Locale.getDefault().country.lowercase() }) }
    // The order of this collection matters, because the chips below number each language by its
    // place in it.
    var languages by remember { mutableStateOf(Settings.musicLanguages) }
    var dropdownOpen by remember { mutableStateOf(false) }
    Text("Your country", modifier = Modifier.padding(bottom = 6.dp), style = MaterialTheme.typography.bodyMedium)
    Box(contentAlignment = Alignment.TopStart) {
        // Fall back to the upper-cased code when the locale has no name for it.
        val countryName = Locale("", country.uppercase()).getDisplayCountry(Locale.ENGLISH).ifBlank { country.uppercase() }
        Chip("🌍 $countryName ▾", selected = true, onClick = { dropdownOpen = true })
        DropdownMenu(
            expanded = dropdownOpen,
            onDismissRequest = { dropdownOpen = false },
            modifier = Modifier.heightIn(max = 420.dp).freshOkOnly(),
        ) {
            // The menu lists every ISO country, sorted by its code rather than its English name,
            // so entries do not appear in alphabetical order of the names shown.
            Locale.getISOCountries()
                .map { code -> code to Locale("", code).getDisplayCountry(Locale.ENGLISH) }
                .sortedBy { it.first }
                .forEach { (code, name) ->
                    DropdownMenuItem(
                        text = { Text(name) },
                        onClick = {
                            dropdownOpen = false
                            country = code.lowercase()
                            Settings.musicCountry = country
                        },
                    )
                }
        }
    }
    Text("Song languages (pick one or more)", modifier = Modifier.padding(top = 14.dp, bottom = 6.dp), style = MaterialTheme.typography.bodyMedium)
    ChoiceChips(
        options = MusicCharts.languages.keys.toList(),
        labelOf = { if (languages.indexOf(it) >= 0) "${languages.indexOf(it) + 1}. $it" else it },
        isSelected = { it in languages },
        onPick = {
            languages = if (it in languages) languages - it else languages + it
            Settings.musicLanguages = languages
        },
    )
    Hint("Music's Home shows the top songs in your country, in each language and worldwide, from free public charts (Apple Music, Deezer). They play from YouTube.")
}

/*
 * Builds the YouTube settings section, where each control keeps Compose state seeded from Settings
 * and writes every change both to that state, so the row redraws, and to Settings. Hiding the tab
 * while it is selected moves navigation to Home.
 */
// YouTube section: how YouTube is shown, and whether its tab is visible.
@Composable
fun YouTubeSettings() {
    var look by remember { mutableStateOf(Settings.youtubeLook) }
    Heading("Look")
    // Labels map "phone" to Phone and "tv" to TV; any other value, including "auto", shows as
    // Automatic.
    ChoiceChips(listOf("auto", "phone", "tv"), { when (it) { "phone" -> "Phone"; "tv" -> "TV"; else -> "Automatic" } }, { it == look }) {
        look = it; Settings.youtubeLook = it
    }
    Hint("Automatic: YouTube's phone site on phones and tablets (touch), its TV app on TVs (remote). Both without ads.")
    var show by remember { mutableStateOf(Settings.showYouTube) }
    SwitchRow("YouTube tab", "Off hides the tab.", show) {
        show = it; Settings.showYouTube = it
        // Leave the YouTube tab if it is being hidden while selected
        if (!it && Nav.tab == Tab.YOUTUBE) Nav.select(Tab.HOME)
    }
}

/*
 * Builds the Live TV settings panel: the list of configured sources, forms for adding new ones, a
 * country picker for importing iptv-org channels, and switches for Live TV playback options.
 * Source data lives in LiveTv, and this composable only reads it through LiveTv.sources() and
 * changes it through LiveTv calls. A local version counter, bumped by LiveTv change callbacks and
 * after each successful add, is the key that forces the source list to be read again. All three
 * add paths (address, file, country) share one adding flag that shows a spinner, and each sets
 * ToastPalette.modal around its suspend call. The option switches each keep a local state copy
 * that writes through to the matching LiveTv property.
 */
/** The Live TV settings: sources (M3U / XMLTV, Xtream, Stremio). */
@Composable
private fun LiveTvSection() {
    // The scope is tied to this composable, so add jobs launched from button callbacks are
    // cancelled if the panel leaves composition.
    val scope = rememberCoroutineScope()
    // Re-read the sources whenever LiveTv reports a change.
    var version by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the listener is registered once per composition lifetime, and the function
    // returned by onChange is called on dispose to unregister it.
    DisposableEffect(Unit) {
        val off = LiveTv.onChange { version++ }
        onDispose { off() }
    }
    // The list is cached until version changes; without the key it would be read only once and
    // never show added, removed or toggled sources.
    val sources = remember(version) { LiveTv.sources() }

    // An empty list shows only this hint; the "Add a source" form below is still drawn.
    if (sources.isEmpty()) {
        Hint("No sources yet. Add an M3U playlist (with an optional XMLTV guide), an Xtream Codes " +
            "login, or a Stremio add-on with TV channels.")
    }
    // The Switch and Delete icon act by source.id, so each row's actions target that source even
    // if names repeat.
    for (source in sources) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .background(Palette.surface, RoundedCornerShape(10.dp))
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(source.name, style = MaterialTheme.typography.titleMedium)
                Text("${source.kind.label} · ${source.url}", maxLines = 1, style = MaterialTheme.typography.bodySmall)
            }
            Switch(
                checked = source.enabled,
                onCheckedChange = { LiveTv.setEnabled(source.id, it) },
                colors = SwitchDefaults.colors(checkedTrackColor = Palette.accent),
            )
            IconAction(Icons.Filled.Delete, "Remove") {
                // Removal runs only from the confirm callback, and the version bump then comes
                // from LiveTv's change notification rather than from this code.
                Confirm.ask("Remove ${source.name}?", "Its channels leave Live TV. You can add it again with its link.", "Remove") {
                    LiveTv.remove(source.id)
                }
            }
        }
    }

    Heading("Add a source")
    // Form fields survive recomposition but are not saved; switching kind keeps what was already
    // typed in the shared url and name fields.
    var kind by remember { mutableStateOf(LiveTv.Kind.M3U) }
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var epg by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }
    val context = LocalContext.current

    /** Add the source once its URL is known. */
    val addSource: () -> Unit = {
        scope.launch {
            // The spinner and the modal flag are set before the suspend call and cleared after it
            // returns, in that order, so they cover the whole network step.
            adding = true
            ToastPalette.modal = true
            val result: LiveTv.AddResult = try { when (kind) {
                // A blank or whitespace-only name, such as "  ", becomes null, so the add call
                // gets no name at all rather than an empty one.
                LiveTv.Kind.M3U -> LiveTv.addM3u(url, name.ifBlank { null }, epg)
                LiveTv.Kind.XTREAM ->
                    LiveTv.addXtream(url, username, password, name.ifBlank { null })
                // The Stremio call returns a Kotlin Result, which is folded into the same
                // AddResult shape: success carries its value as the message, and failure uses the
                // exception message or a fixed fallback.
                LiveTv.Kind.STREMIO ->
                    LiveTv.addStremioAddon(url).fold(
                        { LiveTv.AddResult(true, it) },
                        { LiveTv.AddResult(false, it.message ?: "Couldn't add that add-on") },
                    )
            } } finally {
                ToastPalette.modal = false
                adding = false
            }
            // On success the inputs are cleared and version is bumped so the new source shows at
            // once; on failure the fields are kept for correction and the longer toast is used.
            if (result.ok) {
                AppToast.show(result.message)
                url = ""; name = ""; epg = ""; username = ""; password = ""
                version++
            } else AppToast.showLong(result.message)
        }
    }

    // Pick a playlist file saved on the device (no address needed).
    val pickFile = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri != null) {
            // A null uri means the picker was cancelled, and nothing is launched.
            scope.launch {
                adding = true
                ToastPalette.modal = true
                val result = try {
                    LiveTv.addM3uFromFile(context, uri, name.ifBlank { null }, epg)
                } finally {
                    ToastPalette.modal = false
                    adding = false
                }
                if (result.ok) {
                    AppToast.show(result.message)
                    // Only name and epg are cleared here, because the file path never went through
                    // the url field.
                    epg = ""; name = ""
                    version++
                } else AppToast.showLong(result.message)
            }
        }
    }

    // Chips are built from every Kind entry, so a new Kind shows up here automatically but also
    // has to be handled by the exhaustive when blocks in this function.
    ChoiceChips(LiveTv.Kind.entries, { it.label }, { it == kind }, { kind = it })

    val fieldModifier = Modifier
        .remoteStop()
        .fillMaxWidth()
        .padding(top = 8.dp)
    OutlinedTextField(
        value = url, onValueChange = { url = it }, singleLine = true, modifier = fieldModifier,
        label = {
            Text(when (kind) {
                LiveTv.Kind.M3U -> "Playlist address (.m3u)"
                LiveTv.Kind.XTREAM -> "Server address"
                LiveTv.Kind.STREMIO -> "Add-on manifest address"
            })
        },
    )
    // The name field is hidden for Stremio because that add path takes only the manifest address.
    if (kind != LiveTv.Kind.STREMIO) {
        OutlinedTextField(
            value = name, onValueChange = { name = it }, singleLine = true, modifier = fieldModifier,
            label = { Text("Name") },
        )
    }
    if (kind == LiveTv.Kind.M3U) {
        OutlinedTextField(
            value = epg, onValueChange = { epg = it }, singleLine = true, modifier = fieldModifier,
            label = { Text("Https address to the guide (optional)") },
        )
    }
    if (kind == LiveTv.Kind.XTREAM) {
        OutlinedTextField(
            value = username, onValueChange = { username = it }, singleLine = true, modifier = fieldModifier,
            label = { Text("Username") },
        )
        // PasswordVisualTransformation masks only what is shown; the stored password value is the
        // plain text.
        OutlinedTextField(
            value = password, onValueChange = { password = it }, singleLine = true, modifier = fieldModifier,
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
        )
    }

    Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        PillButton("Add", Icons.Filled.Add, onClick = addSource)
        if (kind == LiveTv.Kind.M3U) {
            PillButton(
                "Choose a file", Icons.Filled.FolderOpen,
                Modifier.padding(start = 10.dp),
            ) {
                pickFile.launch(
                    arrayOf(
                        "audio/x-mpegurl", "application/vnd.apple.mpegurl",
                        "application/x-mpegurl", "audio/mpegurl", "text/plain", "*/*",
                    )
                )
            }
        }
        // The spinner follows the shared adding flag, so it also shows while a file or country
        // import is running.
        if (adding) Spinner(Modifier.padding(start = 12.dp).size(28.dp))
    }
    if (kind == LiveTv.Kind.M3U) {
        Hint("Or choose a playlist file (.m3u, .m3u8) saved on this device.")
    }

    // Opens the screen for adding a source from a phone by QR code.
    PillButton(
        "Add from phone (scan a QR code)", Icons.Filled.PhoneAndroid,
        Modifier.padding(top = 10.dp),
    ) { Nav.open(Screen.AddFromPhone) }

    // The check runs on every recomposition while the typed url matches, so the hint appears and
    // disappears as the user types.
    if (kind == LiveTv.Kind.M3U && LiveTv.isIptvOrgIndex(url)) {
        Hint("That's iptv-org's whole list: 10,000+ channels from every country, and many play only " +
            "in their own country or have stopped. Live TV opens on your country's channels from it, " +
            "or add just one country below (smaller and quicker).")
    }

    // Add the channels of one country from iptv-org.
    Heading("Free channels by country")
    // The default is read from LiveTv.homeCountry once; changing "Your country" below does not
    // reset this selection.
    var addCountry by remember { mutableStateOf(LiveTv.homeCountry) }
    var countryOpen by remember { mutableStateOf(false) }
    // ISO codes are paired with their display names and sorted by name, and the list is computed
    // once and reused by both country menus.
    val countries = remember {
        Locale.getISOCountries()
            .map { it to LiveTv.countryName(it) }
            .sortedWith { a, b -> compareValues(a.second, b.second) }
    }
    Hint("From iptv-org, the open list of publicly available channels. Region-locked channels from " +
        "your own country play; dead links can be hidden with Check channels on the Live TV page.")
    Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box {
            PillButton(
                "${LiveTv.countryName(addCountry)} ▾", onClick = { countryOpen = true },
            )
            // The home country is listed first with a "your country" label and appears again at
            // its sorted place in the full list.
            DropdownMenu(
                expanded = countryOpen, onDismissRequest = { countryOpen = false },
                modifier = Modifier.heightIn(max = 420.dp),
            ) {
                (listOf(LiveTv.homeCountry to "${LiveTv.countryName(LiveTv.homeCountry)} · your country") + countries)
                    .forEach { (code, label) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = { addCountry = code; countryOpen = false },
                        )
                    }
            }
        }
        PillButton("Add its channels", Icons.Filled.Add, Modifier.padding(start = 10.dp)) {
            scope.launch {
                adding = true
                ToastPalette.modal = true
                // Unlike the other add paths, this one wraps the import in runCatching, so a
                // thrown exception becomes a failed AddResult and the spinner and modal flag are
                // still reset.
                val result = runCatching {
                    LiveTv.importCountryChannels(addCountry)
                }.getOrElse {
                    LiveTv.AddResult(false, it.message ?: "Couldn't import that country's channels")
                }
                ToastPalette.modal = false
                adding = false
                if (result.ok) {
                    AppToast.show(result.message)
                    // Fields are not cleared on success because this path uses only the selected
                    // country.
                    version++
                } else AppToast.showLong(result.message)
            }
        }
    }

    Heading("Options")
    var homeCountry by remember { mutableStateOf(LiveTv.homeCountry) }
    var countryMenu by remember { mutableStateOf(false) }
    // Each option switch keeps a local copy of its setting and updates it with the LiveTv property
    // in the same callback, so the switch redraws at once.
    var autoCheck by remember { mutableStateOf(LiveTv.autoCheck) }
    SwitchRow(
        "Check channels automatically",
        "When Live TV opens, the channels showing are tested in the background (each once a day), " +
            "and ones with broken links are hidden. A channel whose stream works but won't play is " +
            "reported as a problem in the app instead.",
        autoCheck, { autoCheck = it; LiveTv.autoCheck = it },
    )
    var hideNotWorking by remember { mutableStateOf(LiveTv.hideNotWorking) }
    SwitchRow(
        "Hide channels that don't work",
        "Broken links found by the check, or that failed to play.",
        hideNotWorking, { hideNotWorking = it; LiveTv.hideNotWorking = it },
    )
    // The description reads the local homeCountry, so it names the new country as soon as one is
    // picked below.
    var hideRegion by remember { mutableStateOf(LiveTv.hideRegionLocked) }
    SwitchRow(
        "Hide region-locked channels",
        "Channels marked as playing only in their own country are left out, except ones from " +
            "${LiveTv.countryName(homeCountry)}.",
        hideRegion, { hideRegion = it; LiveTv.hideRegionLocked = it },
    )
    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Your country", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Box {
            PillButton("${LiveTv.countryName(homeCountry)} ▾", onClick = { countryMenu = true })
            DropdownMenu(
                expanded = countryMenu, onDismissRequest = { countryMenu = false },
                modifier = Modifier.heightIn(max = 420.dp),
            ) {
                // This menu has no separate "your country" entry, unlike the import menu above.
                countries.forEach { (code, label) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = {
                            homeCountry = code
                            LiveTv.homeCountry = code
                            countryMenu = false
                        },
                    )
                }
            }
        }
    }
    // Each setting is read from LiveTv once when first composed; a change made elsewhere does not
    // reach these switches until the panel is composed again.
    var refreshDaily by remember { mutableStateOf(LiveTv.refreshDaily) }
    SwitchRow(
        "Refresh channel lists daily",
        "Otherwise they're kept until you refresh them on the Live TV page.",
        refreshDaily, { refreshDaily = it; LiveTv.refreshDaily = it },
    )
    var allowKids by remember { mutableStateOf(LiveTv.allowKids) }
    SwitchRow(
        "Live TV in kids profiles",
        "Only channels in children's groups.",
        allowKids, { allowKids = it; LiveTv.allowKids = it },
    )
    var allowExpired by remember { mutableStateOf(LiveTv.allowExpired) }
    SwitchRow(
        "Play channels with an expired certificate",
        "Many public channels' servers let their security certificate run out. When one fails for " +
            "that reason it's tried again accepting it, if the certificate is otherwise genuine " +
            "(right address, trusted issuer). Only for Live TV streams.",
        allowExpired, { allowExpired = it; LiveTv.allowExpired = it },
    )
    // The description states that this fallback is off by default and is not used for Xtream
    // logins; this composable only sets the flag.
    var retryPlain by remember { mutableStateOf(LiveTv.retryPlain) }
    SwitchRow(
        "Retry without encryption",
        "Off by default. When a playlist channel's secure (https) address fails, for example " +
            "because its server's certificate has expired, try the same address over plain http. " +
            "Never used for Xtream logins. Over plain http someone on your network could in theory " +
            "change what you see.",
        retryPlain, { retryPlain = it; LiveTv.retryPlain = it },
    )
}

/*
 * Builds the settings section for MDBList lists and metadata sources. Each control takes its
 * starting value once from Settings or Metadata through remember, then writes every edit straight
 * back, so the stored value and the screen state change together. Saved MDBList links live in two
 * places: as a List in Settings.mdblistLinks and as the newline-joined string mdbLinks that draws
 * the rows, and every add, toggle, move and remove updates both. Network work runs in coroutine
 * scopes tied to this composable, with list loading moved to Dispatchers.IO.
 */
@Composable
private fun MetadataSection() {
    Heading("MDBList")
    // The key is trimmed before it is both shown and stored, so spaces at either end never reach
    // Settings.
    var dbKey by remember { mutableStateOf(Settings.mdblistKey) }
    // The saved links, one per line.
    var mdbLinks by remember { mutableStateOf(Settings.mdblistLinks.joinToString("\n")) }
    var showMdbBrowse by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = dbKey,
        onValueChange = { dbKey = it.trim(); Settings.mdblistKey = it.trim() },
        modifier = Modifier.remoteStop().fillMaxWidth(),
        label = { Text("MDBList API key") },
        singleLine = true, visualTransformation = PasswordVisualTransformation(),
    )
    Hint("MDBList (mdblist.com) is a free site of movie and show lists (\"Trending this week\", \"Best horror\"…). Each list you add becomes a row on Home. Easiest: add your free key (mdblist.com → sign in → Preferences → API key), then Browse lists and tap the ones you want. The key also shows lists you make on the site. Kept on this device only.")
    PillButton("Browse lists", null, Modifier.padding(top = 4.dp), true, true) {
        showMdbBrowse = true
    }
    // The toggle reads the stored list, not mdbLinks, and drops blank entries before comparing, so
    // it matches on trimmed links.
    if (showMdbBrowse) MdbBrowse(
        onClose = { showMdbBrowse = false },
        // Picking a list toggles it: a saved link is removed, a new one appended.
        onToggle = { url ->
            val cur = Settings.mdblistLinks.map { it.trim() }.filter { it.isNotEmpty() }
            val lists = if (url in cur) cur - url else cur + url
            Settings.mdblistLinks = lists
            mdbLinks = lists.joinToString("\n")
        },
    )
    var addText by remember { mutableStateOf("") }
    var addStatus by remember { mutableStateOf<String?>(null) }
    // Validates and appends the typed link. Duplicates are checked against the rows now shown, and
    // only a successful add clears the field and the status line.
    fun addLink() {
        val url = addText.trim()
        val shaped = Regex("^https?://mdblist\\.com/lists/.+").matches(url)
        val cur = mdbLinks.lines().map { it.trim() }.filter { it.isNotEmpty() }
        when {
            !shaped -> addStatus = "That doesn't look like an mdblist.com list link."
            url in cur ->
                addStatus = "That list is already on Home."
            else -> {
                val lists = cur + url
                Settings.mdblistLinks = lists
                mdbLinks = lists.joinToString("\n")
                addText = ""; addStatus = null
            }
        }
    }
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Any edit clears the status, so an old error disappears while the user types. The
        // keyboard's Done action runs the same addLink as the button.
        OutlinedTextField(
            value = addText,
            onValueChange = { addText = it; addStatus = null },
            modifier = Modifier.remoteStop().weight(1f),
            label = { Text("Add a list link") },
            placeholder = { Text("mdblist.com/lists/…") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { addLink() }),
        )
        PillButton("Add", Icons.Filled.Add, Modifier.padding(start = 10.dp), locked = true) {
            addLink()
        }
    }
    addStatus?.let { Hint(it) }
    // Moves a saved link from one position to another and stores the new order.
    fun move(from: Int, to: Int) {
        val cur = mdbLinks.lines().map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        // Out-of-range indices return without writing anything.
        if (from !in cur.indices || to !in cur.indices) return
        // Removing first and then inserting handles both directions. For example, with [a, b, c],
        // move(2, 1) removes c to leave [a, b], then inserts it at 1 to give [a, c, b].
        cur.add(to, cur.removeAt(from))
        Settings.mdblistLinks = cur
        mdbLinks = cur.joinToString("\n")
    }
    // Rows are rebuilt from mdbLinks on every recomposition. Blank lines are skipped, so row
    // indices are positions among the non-empty links, the same ones move() uses.
    val listRows = mdbLinks.lines().map { it.trim() }.filter { it.isNotEmpty() }
    // For example, ".../lists/user/best-horror" is shown as "user best horror".
    listRows.forEachIndexed { idx, link ->
        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            // The list's name is taken from the link's path.
            Text(
                link.substringAfter("/lists/").replace('/', ' ').replace('-', ' '),
                Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The up arrow is left out on the first row and the down arrow on the last, so move
            // only ever gets adjacent, valid indices.
            if (idx > 0) IconAction(Icons.Filled.KeyboardArrowUp, "Move up") {
                move(idx, idx - 1) }
            if (idx < listRows.lastIndex) IconAction(Icons.Filled.KeyboardArrowDown, "Move down") {
                move(idx, idx + 1) }
            IconAction(Icons.Filled.Delete, "Remove") {
                // Removal waits for the dialog's confirm. It filters the stored list by this row's
                // link text, so every copy equal to it is removed.
                Confirm.ask("Remove this list?", "Its row leaves Home. You can add it again with its link.", "Remove") {
                    val nxt = Settings.mdblistLinks.map { it.trim() }.filter { it.isNotEmpty() && it != link }
                    Settings.mdblistLinks = nxt
                    mdbLinks = nxt.joinToString("\n")
                }
            }
        }
    }
    Hint("Pick MDBList in Home's extension picker to see your lists, a row each. Opening a title searches all your extensions for it.")
    val scope = rememberCoroutineScope()
    var check by remember { mutableStateOf<List<String>?>(null) }
    // "Checking…" shows at once and is replaced when the background loads finish.
    PillButton("Check lists", null, Modifier.padding(top = 8.dp), false, true) {
        check = listOf("Checking…")
        scope.launch {
            val lines = withContext(Dispatchers.IO) {
                // Each configured list is loaded, and a problem counts as zero items. A load of 20
                // gives "Title: 20 items", and zero or a failure gives "Title: empty".
                MdbList.check().map { e ->
                    val n = e.row?.items.orEmpty().size
                    "${e.name}: ${if (n > 0) "$n items" else "empty"}"
                }
            }
            // The fallback message appears only when check() yields no lists at all, not when
            // lists exist but are empty.
            check = lines.ifEmpty { listOf("Nothing resolved. Check the key and link, and the link format.") }
        }
    }
    check?.forEach { Hint(it) }
    val tmdbScope = rememberCoroutineScope()
    var tmdbKey by remember { mutableStateOf(Metadata.tmdbKey) }
    var tmdbTest by remember { mutableStateOf<String?>(null) }
    Hint("Add your free TMDB key (themoviedb.org → Settings → API) for ratings on posters, wide backdrops and title logos, cast with photos, trailers and similar titles. IMDb ratings (Cinemeta) and AniList scores need no key.")
    OutlinedTextField(
        value = tmdbKey,
        onValueChange = { tmdbKey = it.trim(); Metadata.tmdbKey = it.trim() },
        modifier = Modifier.remoteStop().fillMaxWidth().padding(top = 8.dp),
        label = { Text("TMDB API key") },
        singleLine = true,
    )
    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        PillButton("Test key", null, Modifier, false, true) {
            tmdbScope.launch {
                // Tests the trimmed key held in tmdbKey and shows the returned string next to the
                // button until the next test.
                tmdbTest = Metadata.testKey(tmdbKey)
            }
        }
        tmdbTest?.let { r ->
            Text(r, Modifier.padding(start = 12.dp),
                style = MaterialTheme.typography.bodySmall)
        }
    }
    Heading("Use")
    // Each switch below mirrors one Metadata flag, writing it on every toggle.
    var tmdbEnabled by remember { mutableStateOf(Metadata.tmdbEnabled) }
    SwitchRow("TMDB", null, checked = tmdbEnabled, onCheckedChange = {
        tmdbEnabled = it; Metadata.tmdbEnabled = it })
    var poster by remember { mutableStateOf(Metadata.posterRatings) }
    SwitchRow("Ratings on posters", null, checked = poster, onCheckedChange = {
        poster = it; Metadata.posterRatings = it })
    var art by remember { mutableStateOf(Metadata.artwork) }
    SwitchRow("Backdrops and title logos", null, checked = art, onCheckedChange = {
        art = it; Metadata.artwork = it })
    var extras by remember { mutableStateOf(Metadata.extras) }
    SwitchRow("Cast, trailers and similar titles", null, checked = extras, onCheckedChange = {
        extras = it; Metadata.extras = it })
    // Cinemeta is the IMDb rating source that needs no key.
    var cine by remember { mutableStateOf(Metadata.cinemeta) }
    SwitchRow("IMDb ratings (Cinemeta)", null, checked = cine, onCheckedChange = {
        cine = it; Metadata.cinemeta = it })
    var anilist by remember { mutableStateOf(Metadata.anilist) }
    SwitchRow("AniList scores for anime", null, checked = anilist, onCheckedChange = {
        anilist = it; Metadata.anilist = it })
    var lang by remember { mutableStateOf(Metadata.language) }
    // The language tag is trimmed and stored on every keystroke. Its format is not checked here.
    OutlinedTextField(
        value = lang,
        onValueChange = { lang = it.trim(); Metadata.language = it.trim() },
        modifier = Modifier.remoteStop().fillMaxWidth().padding(top = 8.dp),
        label = { Text("Language (BCP-47, e.g. en-US)") },
        singleLine = true,
    )
    Heading("Cache")
    // The stats pair holds an entry count and a byte size. It is read when the section first
    // composes and again after Clear, not on its own.
    var cache by remember { mutableStateOf(Metadata.cacheStats()) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Integer division rounds down, so 5000 bytes shows as 4 KB and anything under 1024 bytes
        // as 0 KB.
        Text("${cache.first} entries · ${cache.second / 1024} KB",
            Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        PillButton("Clear", Icons.Filled.Delete, Modifier, false, true) {
            // The stats are read again right after clearing so the line updates. Without this, the
            // old count would stay on screen.
            Metadata.clearCache(); cache = Metadata.cacheStats()
        }
    }
}

/*
 * Builds two settings sections: one manages saved MDBList list links and their order, a link
 * check, the TMDB and adult-content switches and a title lookup test; the other picks a
 * DNS-over-HTTPS provider, its fallback, the block workaround, and clears stored cookies. Each
 * control keeps remembered Compose state seeded once from a Settings property, and every change
 * writes both, so the screen and the stored value stay equal. Network checks run in
 * composition-bound coroutine scopes and report back by writing into state objects handed to them.
 */
/**
 * Shows the DNS provider choice, the system DNS fallback, the block workaround switch and the
 * cookie store with its clear action.
 */
@Composable
private fun NetworkSection() {
    Heading("DNS over HTTPS")
    var dns by remember { mutableStateOf(Settings.dns) }
    // Choosing a chip marks it selected by comparing with dns and saves the same provider to
    // Settings.
    ChoiceChips(DnsProvider.entries, { it.label }, { it == dns }, {
        dns = it
        Settings.dns = it
    })

    var dnsFallback by remember { mutableStateOf(Settings.dnsFallback) }
    SwitchRow("Fall back to system DNS", "When the resolver is slow or blocked.", dnsFallback) {
        dnsFallback = it
        Settings.dnsFallback = it
    }

    var autoUnblock by remember { mutableStateOf(Settings.autoUnblock) }
    // Re-read the sites being worked around whenever the switch changes.
    val active = remember(autoUnblock) { Unblock.active() }
    // The count is appended only while the switch is on and some site is worked around, e.g. two
    // sites give "Working around 2 site(s) now."
    val summary = "When a network (school, office, internet provider) blocks an extension's site by its name, that site alone is looked up with a secure DNS, and the app goes back to normal when you change network. Not a VPN: it can't get past every kind of block." +
        if (autoUnblock && active.isNotEmpty()) " Working around ${active.size} site(s) now." else ""
    SwitchRow("Get past network blocks", summary, autoUnblock) {
        autoUnblock = it
        Settings.autoUnblock = it
        // Turning the switch off also calls Unblock.reset; the keyed remember then reads
        // Unblock.active again for the summary.
        if (!it) {
            Unblock.reset()
        }
    }
    Hint("Applies when the app restarts. Helps when your network blocks some sites.")

    Heading("Cookies")
    // A snapshot of the cookie count taken when the section first composes; only the clear action
    // below changes it.
    var cookieCount by remember { mutableStateOf(Network.cookies.size) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("$cookieCount cookies stored", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        PillButton("Clear", Icons.Filled.Delete, null, false, true) {
            // Nothing is cleared by the button press itself; the clear runs in the lambda given to
            // Confirm.ask.
            Confirm.ask(
                "Clear cookies?",
                "Sites and extensions you signed in to will ask you to sign in again.",
                "Clear",
            ) {
                Network.cookies.clear()
                // Set to zero directly after clearing rather than read back from Network.cookies.
                cookieCount = 0
            }
        }
    }
}

/*
 * Builds two settings sections: torrent playback and an ordered language picker. TorrentSettings
 * copies the enabled flag and upload limit from Torrents into Compose state when it first
 * composes. Every user change then updates both that state, so the screen redraws, and Torrents
 * itself. Turning torrents on only takes effect after a confirmation dialog. LanguageChips parses
 * a comma-separated code list, draws it as chips, and reports each edit through onChange as a new
 * comma-separated string.
 */
@Composable
private fun TorrentSettings() {
    Heading("Torrents")
    // remember keeps this value across recompositions, so later changes to Torrents.enabled made
    // elsewhere are not picked up here.
    var enabled by remember { mutableStateOf(Torrents.enabled) }
    // Only switching on sets this, which routes enabling through the dialog below.
    var confirm by remember { mutableStateOf(false) }
    SwitchRow(
        "Torrent streaming",
        "Plays torrent sources (Torrentio and other add-ons, magnet links) while they " +
            "download. Off by default.",
        enabled,
    ) { on ->
        // Turning it on asks for confirmation first; turning it off applies at once.
        if (on) confirm = true else { enabled = false; Torrents.enabled = false }
    }
    // The upload limit choice is shown only while torrent streaming is on.
    if (enabled) {
        var upload by remember { mutableStateOf(Torrents.uploadLimitKb) }
        Text(
            "Upload limit while watching",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
        )
        // Values are KB/s and 0 means no limit, so 100 shows "100 KB/s". The MB/s branch uses
        // integer division, so 1500 would show "1 MB/s".
        ChoiceChips(
            options = listOf(50, 100, 500, 0),
            label = { v ->
                if (v == 0) "No limit" else if (v >= 1000) "${v / 1000} MB/s" else "$v KB/s"
            },
            selected = { it == upload },
        ) { v ->
            upload = v
            // Writes straight to Torrents, so the choice applies without any save step.
            Torrents.uploadLimitKb = v
        }
    }
    Hint(
        "Faster and private: set Torrentio up with a debrid service (Real-Debrid, " +
            "AllDebrid, Premiumize, TorBox…) at torrentio.strem.fun/configure and install " +
            "that link instead. Its streams are then ordinary links, no torrenting on this device.",
    )
    // Dismissing only clears confirm, leaving enabled false. Confirming sets both the local state
    // and Torrents.
    if (confirm) {
        SimpleDialog(
            title = "Turn on torrent streaming?",
            onDismiss = { confirm = false },
            confirmText = "I understand, turn it on",
            onConfirm = { enabled = true; Torrents.enabled = true; confirm = false },
        ) {
            Text(
                "CloudStream only plays torrents and does not download. But a public torrent " +
                    "swarm is shared with other devices that see your IP address.\n\n" +
                    "You should know: seeding is technically automatic after a stream, so " +
                    "on-device add-ons can re-upload while you watch. Throttle it to a " +
                    "trickle (bottom of Settings → Downloads) to avoid hogging the UI.\n\n" +
                    "Safer: use debrid access instead (see below), so no torrenting " +
                    "happens on this device at all.",
            )
        }
    }
}

/** Ordered multi-select chips: the order is the preference. */
@Composable
private fun LanguageChips(codes: String, onChange: (String) -> Unit) {
    // Splits, trims, lowercases and drops blanks, so " EN, fr,," becomes [en, fr]. Duplicates are
    // kept.
    val selected = codes.split(',').map { it.trim().lowercase() }.filter { it.isNotBlank() }
    // Offer a broad set of codes: the chosen ones first (so they're visible),
    // then every other language not yet chosen.
    val common = listOf(
        "en", "hi", "ur", "ar", "es", "fr", "de", "it", "pt", "tr",
        "ru", "hr", "sr", "bs", "mk", "sl", "sq", "pl", "cs", "sk",
        "hu", "ro", "bg", "el", "nl", "sv", "no", "da", "fi", "uk",
        "fa", "he", "ta", "te", "ml", "bn", "pa", "ja", "ko", "zh",
        "id", "ms", "vi", "th",
    )
    // Chosen codes come first in preference order. A chosen code that is not in common gets no
    // chip, although it stays in selected.
    val options = selected.filter { it in common } + common.filter { it !in selected }
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(vertical = 6.dp),
    ) {
        items(options.size) { index ->
            val code = options[index]
            val on = code in selected ||
                Engine.languageName(code).lowercase() in selected
            // rank is the first position in selected, so the top choice gets the prefix "1. ".
            val rank = selected.indexOf(code)
            val prefix = if (rank < 0) "" else "${rank + 1}. "
            Chip(
                label = prefix + Engine.languageName(code),
                selected = on,
            ) {
                // Deselecting removes every copy of the code, and selecting appends it as the
                // lowest preference. For example, "en,fr" plus a tap on de gives "en,fr,de".
                val next = if (on) selected.filterNot { it == code || it == Engine.languageName(code).lowercase() } else selected + code
                onChange(next.joinToString(","))
            }
        }
    }
}

/*
 * Renders the tracking settings: for each tracker service, a status title, a field for the
 * service's app ID and a sign-in or sign-out button. Sign-in state is held in Trackers rather than
 * in Compose, so the section listens for its changes and bumps a counter that keys each service
 * block, which rebuilds the rows. Sign-in runs in a coroutine. Simkl uses a device pin, shown
 * under its row while polling waits, and the other services open a browser through OAuth. Each
 * outcome is reported through snack.
 */
/** Shows a tracker status line to the user. */
private fun snack(text: String) = App.toast(text)

/** Tracking settings: per-service BYO client id, OAuth sign-in, sign-out. */
@Composable
private fun TrackingSection() {
    val trackers = Trackers
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Sign-in state is not Compose state - refresh the rows on change
    var refresh by remember { mutableIntStateOf(0) }
    // Unit as the key registers the listener once, when the section enters composition; onChange
    // hands back an unregister function, which onDispose calls so the callback stops when the
    // section leaves.
    DisposableEffect(Unit) {
        val off = trackers.onChange { refresh++ }
        onDispose { off() }
    }
    // Device-flow pin while a sign-in is in progress
    var pin by remember { mutableStateOf<Trackers.Pin?>(null) }

    Hint(
        "Signed in, an episode or film you finish here (80%) is marked on your account: " +
            "anime on AniList and MyAnimeList (episode count, Watching or Completed), " +
            "films, shows and anime on Simkl. Each profile signs in on its own."
    )
    for (service in Trackers.Service.entries) {
        // Keying on refresh discards the remembered state inside on every change, so clientId is
        // read again from trackers; when refresh goes from 0 to 1, the field resets to the stored
        // value.
        key(service, refresh) {
            var clientId by remember { mutableStateOf(trackers.clientId(service)) }

            // The suffix appears only when a user value exists and the service is signed in; a
            // blank user gives just " · signed in", otherwise the name follows "signed in as".
            Text(
                service.label +
                    (trackers.user(service)?.takeIf { trackers.signedIn(service) }?.let {
                        if (it.isBlank()) " · signed in" else " · signed in as $it"
                    } ?: ""),
                modifier = Modifier.padding(top = 14.dp),
                style = MaterialTheme.typography.titleMedium
            )
            // Tests the stored ID, not the local text, so the field is hidden only once an ID is
            // saved and the service is signed in.
            if (trackers.clientId(service).isBlank() || !trackers.signedIn(service)) {
                // Each keystroke is written at once through setClientId, and the local clientId
                // mirrors it so the field updates without waiting for a refresh.
                OutlinedTextField(
                    value = clientId,
                    onValueChange = {
                        clientId = it
                        trackers.setClientId(service, it)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("${service.label} app ID") },
                    supportingText = {
                        Text(
                            when (service) {
                                Trackers.Service.ANILIST ->
                                    "anilist.co/settings/developer → Create client, redirect URL streamgoat://anilist"
                                Trackers.Service.MAL ->
                                    "myanimelist.net/apiconfig → Create ID (type: other), redirect URL streamgoat://mal"
                                Trackers.Service.SIMKL ->
                                    "simkl.com/settings/developer → New app (any redirect URL)"
                            }
                        )
                    },
                    singleLine = true
                )
            }
            Row(
                modifier = Modifier.padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Which button shows depends on signedIn as read in this composition.
                if (trackers.signedIn(service)) {
                    PillButton("Sign out", active = true) { trackers.signOut(service) }
                } else {
                    PillButton("Sign in", active = true) {
                        // rememberCoroutineScope ties the job to this composition, so leaving the
                        // screen cancels a pending poll.
                        scope.launch {
                            val sign =
                                when (service) {
                                    Trackers.Service.SIMKL -> {
                                        // A null pin means the device flow could not start.
                                        // Otherwise pin is set before polling suspends, so the
                                        // code is on screen while pollDeviceAuth runs, and its
                                        // Boolean picks the message.
                                        val p = runCatching { trackers.simklPin() }.getOrNull()
                                        if (p == null) {
                                            "Could not start the Simkl sign-in."
                                        } else {
                                            pin = p
                                            val ok = try { trackers.simklWait(p) } finally { pin = null }
                                            if (ok) "Signed in to Simkl."
                                            else "The Simkl sign-in timed out. Try again."
                                        }
                                    }
                                    else ->
                                        if (!isTv() && trackers.signInUrl(service)?.let { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }.isSuccess } == true) {
                                            "A browser opened to sign in. Return here when done."
                                        } else {
                                            "Could not start the ${service.label} sign-in."
                                        }
                                }
                            // Each branch yields exactly one message, which is shown once the
                            // coroutine finishes its flow.
                            snack(sign)
                        }
                    }
                }
            }
            // The pin text is tied to the Simkl row, since only that branch sets pin.
            if (service == Trackers.Service.SIMKL) {
                pin?.let {
                    Text(
                        "Go to ${it.url} and enter ${it.code}",
                        color = Palette.accent,
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            }
        }
    }
}

/*
 * Builds the settings controls that link this app to external watch trackers. signIn picks one
 * sign-in path per tracking service: it checks the app ID first, sends SIMKL to a code flow,
 * refuses on TV, and otherwise opens the service's sign-in URL. WeTrakrSection is a composable
 * whose remembered state (connected, deviceCode, message, job) decides which of four views it
 * shows: unavailable, connected controls, a pending device code, or a connect button. The connect
 * coroutine moves the section from the button to the code view, then to the connected view or back
 * to the button.
 */
/** Starts sign-in to a tracking service from its row in the tracking section. */
private fun signIn(
    trackers: Trackers,
    entry: Trackers.Service,
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    context: Context,
) {
    // The app ID check comes first, so every service, SIMKL included, needs an ID before any
    // sign-in starts.
    if (trackers.clientId(entry).isBlank()) {
        App.toast("Add the app ID first")
    } else if (entry == Trackers.Service.SIMKL) {
        // SIMKL signs in with a code, so no browser is opened here.
        scope.launch { simklSignIn(trackers, mutableStateOf(null)) }
    } else if (isTv()) {
        // TVs stop here because the remaining path opens a browser activity.
        App.toast("Sign in to ${entry.label} on a phone or tablet (it needs a browser)")
    } else {
        val s = trackers.signInUrl(entry)
        // When signInUrl returns null, nothing happens and no toast is shown.
        if (s != null) {
            // Any exception from startActivity, such as no app handling the view intent, is
            // swallowed without feedback.
            runCatching {
                context.startActivity(Intent("android.intent.action.VIEW", Uri.parse(s)))
            }
        }
    }
}

/** Connects the current profile to WeTrakr with a device code and controls its sync. */
@Composable
private fun WeTrakrSection() {
    val scope = rememberCoroutineScope()
    // Read once on first composition; after that, only the Disconnect button and the connect
    // coroutine change it.
    var connected by remember { mutableStateOf(WeTrakr.connected) }
    var deviceCode by remember { mutableStateOf<WeTrakr.DeviceCode?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // The connect coroutine is kept here so that leaving the composition cancels a pending
    // approval wait rather than leaving it running.
    var job by remember { mutableStateOf<Job?>(null) }
    DisposableEffect(Unit) {
        onDispose { job?.cancel() }
    }

    Hint("WeTrakr (wetrakr.com) is a free tracker for movies, shows and anime. Connected, what you watch here shows as now watching there and is marked watched once you've seen 80% of it. Each profile connects its own account; only a sign-in token is kept on this device.")

    // Branch order matters: connected is checked before deviceCode, and deviceCode before the
    // button, so exactly one view shows.
    if (!WeTrakr.available) {
        Hint("Not available in this build yet.")
    } else if (connected) {
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "\u2713 Connected to WeTrakr",
                Modifier.weight(1f),
                color = Palette.accent,
                style = MaterialTheme.typography.titleSmall,
            )
            PillButton("Disconnect", null, Modifier, false, true) {
                // Clears the stored connection, then the local flag, so the section recomposes
                // into the connect button.
                WeTrakr.disconnect()
                connected = false
                message = null
            }
        }

        // A local copy of the setting, so the switch redraws as soon as it is toggled.
        var shareNowPlaying by remember { mutableStateOf(WeTrakr.shareNowPlaying) }
        SwitchRow(
            "Show what I'm watching",
            "WeTrakr shows the title as playing, with its progress. Off: titles are only marked watched when you finish them.",
            shareNowPlaying,
        ) { enabled ->
            shareNowPlaying = enabled
            WeTrakr.shareNowPlaying = enabled
        }

        val syncScope = rememberCoroutineScope()
        var syncing by remember { mutableStateOf(false) }
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Two-way sync: what you watch in other apps on WeTrakr (and on the website) shows as watched here, and what you watch or mark watched here is sent there. Checked when the app opens or comes back, every 5 minutes, and when you open a title. Sync now imports your whole WeTrakr history again.",
                Modifier.weight(1f),
                color = Palette.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            PillButton(if (syncing) "Syncing\u2026" else "Sync now", null, Modifier, false, true) {
                // syncing is set on both sides of the suspending call, so the label reads
                // "Syncing…" while syncNow runs.
                syncScope.launch {
                    syncing = true
                    WeTrakr.syncNow()
                    syncing = false
                }
            }
        }
    } else if (deviceCode != null) {
        // Copied into a local val because a delegated var can't be smart-cast after the null
        // check.
        val code = deviceCode!!
        Text(
            "Go to ${code.url.removePrefix("https://")} on your phone or computer and enter:",
            Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            code.userCode,
            Modifier.padding(vertical = 6.dp),
            color = Palette.accent,
            style = MaterialTheme.typography.displaySmall,
        )
        if (App.isTv()) {
            // A TV has no browser, so the sign-in link is also shown as a QR code.
            val bitmap = remember(code.url) {
                // The encoded link carries the user code as a query parameter, so scanning it
                // brings the code along; the bitmap is only rebuilt when the URL changes.
                qrBitmap(code.url + "?code=" + code.userCode, 480).asImageBitmap()
            }
            Image(
                bitmap,
                "QR code for WeTrakr",
                Modifier
                    .size(180.dp)
                    .background(Color.White, RoundedCornerShape(8.dp))
                    .padding(8.dp),
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Spinner(Modifier.size(22.dp))
            Text(
                "Waiting for you to approve\u2026",
                Modifier.padding(start = 10.dp).weight(1f),
                style = MaterialTheme.typography.bodySmall,
            )
            PillButton("Cancel", null, Modifier, false, true) {
                // Cancels the waiting coroutine and clears the code, which returns the section to
                // the connect button.
                job?.cancel()
                deviceCode = null
            }
        }
    } else {
        PillButton("Connect WeTrakr", Icons.Filled.Link, Modifier.padding(top = 6.dp), false, true) {
            message = null
            // Requests a code, shows it by setting deviceCode, then suspends in awaitApproval
            // until that reports whether the account connected.
            job = scope.launch {
                runCatching {
                    val code = WeTrakr.requestDeviceCode()
                    deviceCode = code
                    connected = WeTrakr.awaitApproval(code)
                }.onFailure { if (it !is CancellationException) message = "Couldn't connect to WeTrakr." }
                // Runs after both success and failure, so the code view always closes; connected
                // then picks the connected view or the button.
                deviceCode = null
            }
        }
    }

    // Shown under whichever branch is active; pressing Connect or Disconnect clears it.
    message?.let { Hint(it) }
}

/*
 * Shows a dialog that loads MDBList lists, either for the saved API key or from a public search,
 * and lets the user toggle each one. A LaunchedEffect keyed on changed runs MdbList.browse and
 * writes the result into lists or err. The content picks a loading row, an error hint or an empty
 * hint from that state. Each row passes its listRef to onToggle.
 */
// MDBList browse dialog: remembered state, the fetch effect that loads the lists,
// and the dialog content listing them with toggles.
@Composable
private fun MdbBrowse(onClose: () -> Unit, onToggle: (String) -> Unit) {
    var filter by remember { mutableStateOf("") }
    var lists by remember { mutableStateOf<List<MdbList.ListInfo>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    var changed by remember { mutableStateOf("") }   // query passed to MdbList.browse; changing it re-runs the fetch
    // Trimmed set of saved list references, built when the dialog is first composed and rebuilt
    // after each toggle; rows are shown as on when their listRef is in it.
    var linked by remember { mutableStateOf(Settings.mdblistLinks.map { it.trim() }.toSet()) }
    // Keyed on changed, so the first composition fetches with the empty query, and each new value
    // cancels the running fetch and starts another.
    LaunchedEffect(changed) {
        // Clearing both makes the status item show the loading row instead of the previous results
        // or error.
        lists = null; err = null
        runCatching { MdbList.browse(changed) }
            .onSuccess { lists = it }
            .onFailure { if (it is CancellationException) throw it; err = it.message ?: it.toString(); lists = emptyList() }
    }
    SimpleDialog("MDBList lists", onClose, "Done", onClose) {
        // SimpleDialog's content column scrolls, so the list gets a bounded height of its own.
        LazyColumn(Modifier.heightIn(max = 480.dp)) {
            item { Heading("Your key"); Hint("Recommended — your lists, private lists and your own ranked lists. Same key Integrations uses.") }
            item { KeyRow("MDBList API key", Settings.mdblistKey, { Settings.mdblistKey = it }, "mdblist.com → Integrations → API") }
            // If changed already equals the key, the effect key stays the same and pressing the
            // button does not refetch.
            item { FilledTonalButton(onClick = { changed = Settings.mdblistKey }, modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(14.dp)) { Text(if (Settings.mdblistKey.isBlank()) "Show top public lists" else "Load my lists") } }
            item { Heading("Or search public lists") }
            // Every keystroke sets changed, so typing restarts the fetch each time.
            item { KeyRow("Search", filter, { filter = it; changed = it }, "e.g. anime, marvel, netflix…") }
            item {
                // The null case comes first, so lists!! below cannot fail. A non-empty list with
                // no error shows nothing here.
                when {
                    lists == null -> Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                        Text(if (Settings.mdblistKey.isBlank()) "Loading top public lists…" else "Loading your lists…",
                            style = MaterialTheme.typography.bodySmall, color = Palette.muted)
                    }
                    err != null -> Hint("Couldn't load lists: $err")
                    lists!!.isEmpty() -> Hint(if (Settings.mdblistKey.isBlank()) "No public lists found for that query." else "No lists in your account.")
                }
            }
            // While loading, lists is null and no rows are drawn.
            items(lists ?: emptyList()) { l ->
                val ref = l.link
                // A private list with 42 items gets a subtitle ending "· 42 items · private".
                SwitchRow(l.name, "by ${l.user} · ${l.items} items${if (l.private) " · private" else ""}", ref in linked) {
                    onToggle(ref)
                    linked = Settings.mdblistLinks.map { it.trim() }.toSet()
                }
            }
        }
    }
}

/*
 * Helpers for the settings UI, each writing one value into a Compose state holder. Assigning
 * `value` or `intValue` replaces what the holder stores, so composables that read that state
 * recompose. Collections such as lists and sets are always passed in as whole new values rather
 * than changed in place. A Compose state only registers assignment, so an in-place change would
 * not trigger a recomposition. Helpers marked `internal` can be called from elsewhere in the
 * module; the `private` ones only from this file.
 */
private fun setContentRect(state: MutableState<Rect>, r: Rect) {
    state.value = r
}
private fun setContentSection(state: MutableState<Section>, s: Section) {
    state.value = s
}
/**
 * `MutableIntState` keeps the index as a primitive `Int`, so writing it does not box.
 */
private fun setProfileIndex(state: MutableIntState, v: Int) {
    state.intValue = v
}
private fun setAppearance10(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setAppearance43(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setAppearance50(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setAppearanceFlag54(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}
private fun setPlayer10(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setPlayer54(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setPlayer66(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setPlayer71(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setPlayer88(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setPlayer94(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setMusicChoice2(state: MutableState<String>, v: String) {
    state.value = v
}
/**
 * The list goes into the holder as given, so the caller must hand in a new list for Compose to see
 * a change.
 */
private fun setMusicChoices5(state: MutableState<List<String>>, v: List<String>) {
    state.value = v
}
private fun setYouTubeSetting2(state: MutableState<String>, v: String) {
    state.value = v
}
internal fun setLiveTvIndex2(state: MutableIntState, v: Int) {
    state.intValue = v
}
private fun setLiveTvKind8(state: MutableState<LiveTv.Kind>, v: LiveTv.Kind) {
    state.value = v
}
internal fun setLiveTvText11(state: MutableState<String>, v: String) {
    state.value = v
}
internal fun setLiveTvText14(state: MutableState<String>, v: String) {
    state.value = v
}
internal fun setLiveTvText17(state: MutableState<String>, v: String) {
    state.value = v
}
internal fun setLiveTvText20(state: MutableState<String>, v: String) {
    state.value = v
}
internal fun setLiveTvText23(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setLiveTvText41(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setLiveTvText49(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setMetadata2(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setMetadata6(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setMetadata15(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setMetadata18(state: MutableState<String>, v: String) {
    state.value = v
}
internal fun setMetadataList33(state: MutableState<List<String>>, v: List<String>) {
    state.value = v
}
private fun setMetadata38(state: MutableState<String>, v: String) {
    state.value = v
}
internal fun setMetadata41(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setMetadata70(state: MutableState<String>, v: String) {
    state.value = v
}
/**
 * Writing the `Pair` updates both numbers in one assignment, so readers never see one part new and
 * the other old.
 */
private fun setMetadataPair74(state: MutableState<Pair<Int, Long>>, v: Pair<Int, Long>) {
    state.value = v
}
private fun setDnsProvider2(state: MutableState<DnsProvider>, v: DnsProvider) {
    state.value = v
}
private fun setTrackingText7(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setTrackingIndex2(state: MutableIntState, v: Int) {
    state.intValue = v
}
/**
 * The state can hold null but this setter only takes a non-null `Pin`, so clearing it needs a
 * direct assignment elsewhere.
 */
internal fun setTrackingPin6(state: MutableState<Trackers.Pin?>, v: Trackers.Pin) {
    state.value = v
}
/**
 * As with the pin setter, this only stores a non-null `DeviceCode` in a state that can also be
 * null.
 */
internal fun setWeTrakrCode5(state: MutableState<WeTrakr.DeviceCode?>, v: WeTrakr.DeviceCode) {
    state.value = v
}
internal fun setWeTrakrText8(state: MutableState<String?>, v: String?) {
    state.value = v
}
/**
 * Unlike the pin and code setters, this accepts null, so it can both store a `Job` and clear the
 * reference.
 */
private fun setWeTrakrJob11(state: MutableState<Job?>, v: Job?) {
    state.value = v
}
private fun setMdbBrowse2(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setMdbBrowseList5(state: MutableState<List<MdbList.ListInfo>>, v: List<MdbList.ListInfo>) {
    state.value = v
}
private fun setMdbBrowse8(state: MutableState<String>, v: String) {
    state.value = v
}
private fun setMdbBrowse11(state: MutableState<String>, v: String) {
    state.value = v
}
/**
 * The new set replaces the old one outright, and `mdbBrowseToggle` always builds that set fresh.
 */
private fun setMdbBrowse14(state: MutableState<Set<String>>, v: Set<String>) {
    state.value = v
}

/*
 * Each helper only reads the value out of a Compose MutableState that the caller passes in and
 * keeps, or writes a new value into it. The memory-mode handler runs in a fixed order: it updates
 * the shown state, then saves the mode through Settings, then calls memory.trim(true).
 */
// Small state readers and writers used by the appearance settings section.
private fun getAppearanceText9(state: MutableState<String>): String = state.value
// Stores the chosen memory mode, persists it and trims memory right away.
private fun appearanceMemoryChanged47(memory: Memory, state: MutableState<String>, value: String) { setAppearance43(state, value); Settings.memoryMode = value; memory.trim(true) }
/**
 * Returns whatever string the state holds right now, and an empty string comes back unchanged.
 */
private fun getAppearanceText49(state: MutableState<String>): String = state.value
private fun getAppearanceFlag1(state: MutableState<Boolean>): Boolean = state.value
private fun getAppearanceFlag15(state: MutableState<Boolean>): Boolean = state.value
private fun getAppearanceFlag22(state: MutableState<Boolean>): Boolean = state.value
private fun getAppearanceFlag26(state: MutableState<Boolean>): Boolean = state.value
private fun getAppearanceFlag30(state: MutableState<Boolean>): Boolean = state.value
private fun getAppearanceFlag34(state: MutableState<Boolean>): Boolean = state.value
private fun getAppearanceFlag38(state: MutableState<Boolean>): Boolean = state.value
private fun getAppearanceText42(state: MutableState<String>): String = state.value
/**
 * The return type allows null, but the value comes from a MutableState<Boolean>, so it is never
 * null.
 */
private fun getAppearanceFlag53(state: MutableState<Boolean>): Boolean? = state.value
private fun getAppearanceNumber59(state: MutableState<Int>): Int = state.value
/**
 * Each flag setter always assigns, even when the new value equals the current one.
 */
private fun setAppearanceFlag2(state: MutableState<Boolean>, b: Boolean) { state.value = b }
private fun setAppearanceFlag16(state: MutableState<Boolean>, b: Boolean) { state.value = b }
private fun setAppearanceFlag23(state: MutableState<Boolean>, b: Boolean) { state.value = b }
private fun setAppearanceFlag27(state: MutableState<Boolean>, b: Boolean) { state.value = b }
private fun setAppearanceFlag31(state: MutableState<Boolean>, b: Boolean) { state.value = b }
private fun setAppearanceFlag35(state: MutableState<Boolean>, b: Boolean) { state.value = b }
private fun setAppearanceFlag39(state: MutableState<Boolean>, b: Boolean) { state.value = b }
/**
 * Any Int is stored as given, including zero or negative numbers, with no range check.
 */
private fun setAppearanceNumber60(state: MutableState<Int>, n: Int) { state.value = n }

/*
 * Builds the About section of a Compose settings screen. It shows a header with the logo, app
 * name, installed version and credit line. Below that are buttons that open the source page in a
 * browser or start a glitch report, then platform-dependent hints and, on non-TV devices, a
 * shake-to-report switch. The private read and write helpers only get or set a MutableState value.
 * Some actions work only through shared objects: the report button assigns GlitchReport.draft, and
 * the switch writes Settings.shakeToReport.
 */
/**
 * Reads the current value; when called during composition, Compose tracks the read, so a later
 * write recomposes the reader.
 */
private fun readDnsProvider(state: MutableState<DnsProvider>) = state.value

private fun readNetworkFlagA(state: MutableState<Boolean>) = state.value

/**
 * Assigning value notifies every composition that read this state.
 */
private fun writeNetworkFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNetworkFlagB(state: MutableState<Boolean>) = state.value

private fun writeNetworkFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNetworkCount(state: MutableState<Int>) = state.value

private fun writeNetworkCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

@Composable private fun AboutSection() {
    val context = LocalContext.current
    // With no keys, remember runs this once per composition instance. runCatching turns a failed
    // package lookup into null, and the elvis also covers a null versionName, so version ends up
    // non-null.
    val version = remember {
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "13.0.1"
    }
    Row(Modifier.padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Logo(48.dp)
        Column(Modifier.padding(start = 12.dp)) {
            Text("Stream Goat", style = MaterialTheme.typography.headlineSmall)
            Text("Version ${version ?: "?"}", style = MaterialTheme.typography.bodySmall)
            Text("Created by Jordan Example", color = Palette.accent, style = MaterialTheme.typography.bodyMedium)
        }
    }
    // Keyed on context, so the lambda is rebuilt only when the context object changes.
    val onSource = remember(context) {
        { CloudStreamApp.openBrowser("https://code.example/example-dev/stream-goat", context.findActivity()) }
    }
    PillButton("Source code on GitHub", null, Modifier, false, true, onSource)
    // GlitchReport.steps() runs inside the lambda, so it is evaluated on each tap rather than at
    // composition.
    val onReport = remember {
        { GlitchReport.draft = GlitchReport.Draft("Settings (reported from Settings → About)", GlitchReport.steps(), null) }
    }
    PillButton("Report a glitch or problem", null, Modifier.padding(top = 8.dp), false, true, onReport)
    Hint(
        if (App.isTv()) "Tip: to include a picture of a screen, choose Report a glitch in the profile menu (top right) or the player's top bar."
        else "Tip: to include a picture of a screen, shake the phone there, choose Report a glitch in the profile menu, or tap the bug button in the player."
    )
    // The shake option is never shown on TV; App.isTv() is re-checked on every recomposition.
    if (!App.isTv()) {
        // The local state starts from Settings once. The callback updates it to redraw the switch
        // and also writes Settings so the choice persists.
        var shakeOn by remember { mutableStateOf(Settings.shakeToReport) }
        SwitchRow("Shake to report a glitch", "A firm shake opens Report a glitch with a picture of the screen", shakeOn) {
            shakeOn = it; Settings.shakeToReport = it
        }
    }
    Hint("GPL-3.0. Extensions and their content come from third parties; this app hosts nothing.")
    Hint("Profile avatars from DiceBear (dicebear.com): Adventurer and Lorelei by Riley Sample, Big Smile by Casey Sample, Micah by Morgan Sample, Personas by Draftbit (CC BY 4.0; Lorelei CC0), Notionists by Taylor Sample (CC0), Avataaars by Jamie Sample (free for any use).")
}

/*
 * Shows the titles the user has hidden, with a Restore button for each and one for all, and keeps
 * the state for the WeTrakr sync and sign-in controls. The sync and connect helpers start
 * coroutines in the scope the caller passes in, and write their results back into the caller's
 * MutableState objects, so the UI recomposes as they progress. The busy flag stops a second sync
 * from starting while one is running. Connect stores the device code before it waits for the
 * token, so the code can be shown during the wait.
 */
// This part of the file holds the hidden titles section and a few small state helpers
// for the WeTrakr section. It uses these members declared in other parts:
//   @Composable fun Heading(text: String)
//   internal fun setWeTrakrText8(state: MutableState<String?>, v: String?)
//   private fun setWeTrakrJob11(state: MutableState<Job?>, v: Job?)
@Composable
private fun HiddenTitlesSection() {
  val hidden = Hidden.items
  Heading("Hidden titles")
  // With no hidden titles, only the help text is shown, so "Restore all" never appears with a
  // count of zero.
  if (hidden.isEmpty()) {
    Text("None. Long-press a poster (or hold OK on a TV remote) and choose Hide to keep a title out of Home, catalogs and search.",
      color = Palette.muted, style = MaterialTheme.typography.bodySmall)
  } else {
    // The loop runs over a snapshot list taken when the screen is composed.
    for (h in hidden.toList()) {
      Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)
        .background(Palette.surface, RoundedCornerShape(10.dp)).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // A width of 36dp at a 2:3 ratio gives a 54dp-tall poster.
        NetImage(h.poster, modifier = Modifier.width(36.dp).aspectRatio(2f / 3f))
        Text(h.name, modifier = Modifier.padding(start = 12.dp).weight(1f), maxLines = 1,
          style = MaterialTheme.typography.bodyLarge)
        PillButton("Restore", null, Modifier, false, true) { Hidden.restore(h.url) }
      }
    }
    // The count comes from the same read as the list, so three hidden titles show "Restore all
    // (3)".
    PillButton("Restore all (${hidden.size})", null, Modifier.padding(top = 8.dp), false, true) { Hidden.restoreAll() }
  }
}

private fun weTrakrFlagValue(state: MutableState<Boolean>): Boolean = state.value

internal fun setWeTrakrFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun weTrakrCodeValue(state: MutableState<WeTrakr.DeviceCode?>): WeTrakr.DeviceCode? = state.value

private fun weTrakrTextValue(state: MutableState<String?>): String? = state.value

internal fun weTrakrJobValue(state: MutableState<Job?>): Job? = state.value

private fun weTrakrOptionValue(state: MutableState<Boolean>): Boolean = state.value

private fun setWeTrakrOption(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun weTrakrBusyValue(state: MutableState<Boolean>): Boolean = state.value

internal fun setWeTrakrBusy(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

// Starts a sync unless one is already running; the busy flag is cleared when it ends.
private fun weTrakrSyncNow(scope: CoroutineScope, busy: MutableState<Boolean>) {
  // The flag is checked and set right away, before the coroutine starts. A second tap that comes
  // before the first sync begins therefore sees busy as true and does nothing.
  if (!weTrakrBusyValue(busy)) {
    setWeTrakrBusy(busy, true)
    scope.launch {
      try {
        WeTrakr.sync()
      } finally {
        // Because this is in finally, busy is cleared even when the sync throws or the scope is
        // cancelled.
        setWeTrakrBusy(busy, false)
      }
    }
  }
}

// Clears the message and starts the device-code sign-in, keeping its job so it can be cancelled.
private fun weTrakrConnect(scope: CoroutineScope, text: MutableState<String?>, code: MutableState<WeTrakr.DeviceCode?>,
  connected: MutableState<Boolean>, job: MutableState<Job?>) {
  setWeTrakrText8(text, null)
  // The job is stored at once, so cancelling it stops both the code request and the token wait.
  setWeTrakrJob11(job, scope.launch {
    val deviceCode = WeTrakr.requestDeviceCode()
    // The device code is published before awaitToken, so it stays visible while the wait runs.
    code.value = deviceCode
    // If the job is cancelled during the wait, this line never runs and connected keeps its old
    // value.
    setWeTrakrFlag(connected, WeTrakr.awaitToken(deviceCode))
  })
}
