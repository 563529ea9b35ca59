/*
 * Builds the player part of the settings screen as one composable that stacks headings, hints,
 * chip rows, switches and text fields. Each control keeps a local Compose state seeded once from
 * Settings, and every pick writes the new value to both that state and Settings at the same
 * moment, so the screen redraws right away and the choice is stored. Enum-backed options travel as
 * their entry names, and the display label is looked up from the entry again. A few hints read the
 * local state so their text follows the current choice.
 */
package io.github.zenvevio.cloudstream.ui

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Picture
import io.github.zenvevio.cloudstream.Settings
import io.github.zenvevio.cloudstream.player.EngineKind
import io.github.zenvevio.cloudstream.player.PlayerSource
import io.github.zenvevio.cloudstream.player.Zoom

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
