/*
 * Builds the appearance part of the settings screen as one composable that lays out headings,
 * switches and choice chips for animation, language, theme, logo, layout, text size, home, tabs,
 * memory and pictures. Most rows copy a Settings value into remembered Compose state once, show
 * that state, and on change write the value to both the local state and Settings, so the row
 * redraws at once while the choice is stored. A few rows read their selection straight from a
 * shared holder such as ThemeState, TextSize or Settings instead. Memory and picture changes also
 * clear image caches so new limits apply to the next loads.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.I18n
import io.github.zenvevio.cloudstream.Images
import io.github.zenvevio.cloudstream.Memory
import io.github.zenvevio.cloudstream.Settings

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
        // Both picture caches are cleared afterwards so pictures reload under the new level.
        Memory.applyLevel(if (v.isEmpty()) Memory.automatic else Memory.Level.valueOf(v))
        Images.clearCache()
        Backdrops.clearCache()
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
        // Trims memory including video memory, asks the JVM for a garbage collection, which is
        // only a request, then rereads the used and maximum figures into the status text.
        PillButton("Free memory now", null, primary = false, enabled = true, onClick = {
            Memory.trim(freeVideoMemory = true)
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
