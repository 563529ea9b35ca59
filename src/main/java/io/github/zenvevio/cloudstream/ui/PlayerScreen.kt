/*
 * The full-screen player: the engine's video view, the controls over it, and the sheets that
 * PlayerController's options are set from. Keys go through PlayerKeyHandler and touch through
 * GesturesHandler; leaving the screen releases the controller, which saves the position.
 */
package io.github.zenvevio.cloudstream.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.media.AudioManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import io.github.zenvevio.cloudstream.ApiModelOutline0
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.Cast
import io.github.zenvevio.cloudstream.OnlineSubtitles
import io.github.zenvevio.cloudstream.Settings
import io.github.zenvevio.cloudstream.SubtitleTranslator
import io.github.zenvevio.cloudstream.player.EngineKind
import io.github.zenvevio.cloudstream.player.PlayerController
import io.github.zenvevio.cloudstream.player.SleepTimer
import io.github.zenvevio.cloudstream.player.SubtitleStyle
import io.github.zenvevio.cloudstream.player.Zoom
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Plays [screen]'s title until the user leaves. */
@Composable
fun PlayerScreen(screen: Screen.Player) {
    // The context is used to find the activity and to get the audio service.
    val context = LocalContext.current
    // The activity is looked up once per context; it is null when the context does not wrap one.
    val activity = remember(context) { context.activity() }
    val scope = rememberCoroutineScope()
    // A new controller is made for each Screen.Player, so replacing the screen with the next
    // episode starts a fresh controller. The last argument is true for a live channel.
    val c = remember(screen) {
        PlayerController(screen.api, screen.response, screen.playable, screen.chooseSource, screen.channel != null)
    }
    // Keyed on the controller, so an outgoing controller is released when it is replaced and when
    // the screen leaves composition.
    DisposableEffect(c) { ReleaseOnDispose(c) }

    // Full screen, screen kept on, landscape on phones; all undone on leaving.
    val view = LocalView.current
    // Keyed on Unit, so this runs once per visit. The orientation is read before it is changed so
    // it can be put back.
    DisposableEffect(Unit) {
        val window = activity?.window
        val insets = window?.let { WindowCompat.getInsetsController(it, view) }
        insets?.hide(WindowInsetsCompat.Type.systemBars())
        view.keepScreenOn = true
        val orientation = activity?.requestedOrientation
        // On TV the orientation is left as it was.
        if (!isTv()) activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        RestoreWindowOnDispose(insets, activity, orientation, view, window)
    }

    // Leaving the app while a title plays goes on in picture-in-picture (the activity supports it).
    DisposableEffect(c) {
        val owner = activity as? ComponentActivity
        // Picture-in-picture is entered only when the user leaves while the title is playing.
        val leave = Runnable { if (c.playing) owner?.enterPictureInPictureMode(ApiModelOutline0.newPictureInPictureParamsBuilder().build()) }
        owner?.addOnUserLeaveHintListener(leave)
        // Keyed on the controller, so the listener is swapped along with it and never outlives the
        // screen.
        onDispose { owner?.removeOnUserLeaveHintListener(leave) }
    }

    // A counter bumped on each touch or key, so the hide timer below restarts.
    val poke = remember { mutableIntStateOf(0) }
    val controls = remember { mutableStateOf(true) }
    // A screen opened to choose a source starts with the Sources sheet open.
    val sheet = remember { mutableStateOf(if (screen.chooseSource) Sheet.SOURCES else null) }
    val countdownLeft = remember { mutableIntStateOf(0) }
    // Null when hidden; otherwise whether the level is brightness (true) or volume (false), and
    // the level from 0 to 1.
    val indicator = remember { mutableStateOf<Pair<Boolean, Float>?>(null) }
    // With no next playable this does nothing. The trailing Unit gives the lambda the () -> Unit
    // type the buttons and key handler take.
    val playNext = { c.next?.let { Nav.replace(Screen.Player(c.api, c.response, it)) }; Unit }
    // zap steps through the channel list. It returns false when the screen has no channel in a
    // list or the step runs off either end. For example, index 0 with step -1 gives getOrNull(-1),
    // which is null, so it returns false.
    val zap: (Int) -> Boolean = { step ->
        val list = screen.channels.orEmpty()
        val i = list.indexOf(screen.channel)
        val to = if (i >= 0) list.getOrNull(i + step) else null
        if (to != null) LivePlayback.play(scope, to, list, replace = true)
        to != null
    }
    // The key handler is remembered per controller, so the lambdas and state holders it gets are
    // those in place when the controller was created.
    val keys = remember(c) { PlayerKeyHandler(c, zap, playNext, poke, controls, sheet, countdownLeft) }

    // The controls hide after 4 s without a key or touch while playing.
    LaunchedEffect(poke.intValue, controls.value, sheet.value, c.playing) {
        if (controls.value && sheet.value == null && c.playing) { delay(4_000); controls.value = false }
    }
    // Each new reading restarts the 1 s wait, so the text stays while the gesture goes on.
    LaunchedEffect(indicator.value) { if (indicator.value != null) { delay(1_000); indicator.value = null } }
    // The engine question opens its sheet.
    LaunchedEffect(c.askingEngine, c.current) {
        // The sheet opens only once there is a link to ask about. When the question ends, this
        // closes the engine sheet but leaves any other sheet open.
        if (c.askingEngine && c.current != null) sheet.value = Sheet.ENGINE
        else if (sheet.value == Sheet.ENGINE) sheet.value = null // answered: the choice closes it
    }
    // Next-episode countdown from countdownStart, unless the sleep timer stops at this episode's end.
    val countFrom = c.countdownStart()
    // Set when this episode stays: the countdown's Cancel, or "end of episode" stopped here (the
    // timer then turns off, which must not start the next).
    val stay = remember { mutableStateOf(false) }
    // For example, with countFrom at 1,380,000 ms, counting starts once the time passes 22:60
    // (23:00) or the episode ends. It needs a start point, auto play turned on, no end-of-episode
    // sleep timer and no Cancel.
    val counting = countFrom != null && Settings.autoPlayNext && !SleepTimer.atEnd && !stay.value && (c.time >= countFrom || c.ended)
    // When counting turns false, the running countdown is cancelled and the number is reset to 0.
    LaunchedEffect(counting) {
        if (!counting) { countdownLeft.intValue = 0; return@LaunchedEffect }
        // The countdown shows 10 down to 1, one second each, then plays the next episode. The
        // number stays 0 when idle, and 0 hides the buttons.
        for (left in 10 downTo 1) { countdownLeft.intValue = left; delay(1_000) }
        countdownLeft.intValue = 0
        playNext()
    }
    // Sleep timer: a timed stop pauses once its time passes; "end of episode" pauses at the end.
    LaunchedEffect(SleepTimer.until, SleepTimer.atEnd, c.ended) {
        // stay is set before the timer turns off. Otherwise turning atEnd off would let counting
        // become true and start the next episode.
        if (SleepTimer.atEnd && c.ended) { stay.value = true; c.pause(); SleepTimer.off() }
        // The effect polls once a second while until is positive, and it restarts when until
        // changes.
        while (SleepTimer.until > 0L) {
            if (System.currentTimeMillis() >= SleepTimer.until) { c.pause(); SleepTimer.off(); App.toast("Sleep timer: paused") }
            delay(1_000)
        }
    }
    // With a sheet open, Back only closes the sheet; otherwise Back is left to other handlers.
    BackHandler(sheet.value != null) { sheet.value = null }

    val focus = remember { FocusRequester() }
    // The surface takes the keys at the start and again whenever a sheet closes.
    LaunchedEffect(sheet.value) { if (sheet.value == null) runCatching { focus.requestFocus() } }
    val audio = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .focusRequester(focus).focusable()
            .onPreviewKeyEvent(keys)
            .pointerInput(Unit) {
                // A tap toggles the controls and bumps poke. A double tap seeks 10 s back on the
                // left half and 10 s forward on the right.
                detectTapGestures(
                    onTap = { poke.intValue++; controls.value = !controls.value },
                    onDoubleTap = { c.seekBy(if (it.x < size.width / 2) -10_000L else 10_000L) },
                )
            }
            .pointerInput(Unit, GesturesHandler(false, activity, audio, { z ->
                if (z > 1.02f) c.setZoomMode(Zoom.FILL) else if (z < 0.98f) c.setZoomMode(Zoom.FIT)
            }, indicator)),
    ) {
        // A new engine needs a new view.
        key(c.engine) {
            AndroidView(
                factory = { ctx -> c.createView(ctx).also { c.attach(it) } },
                modifier = Modifier.fillMaxSize(),
                onRelease = { c.detach(it) },
            )
        }
        // The status is drawn over the video and under the controls and sheets.
        PlayerStatus(c, Modifier.align(Alignment.Center), onSources = { sheet.value = Sheet.SOURCES })
        indicator.value?.let { (brightness, v) ->
            Text("${if (brightness) "Brightness" else "Volume"} ${(v * 100).toInt()}%",
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 40.dp), color = Color.White)
        }
        // Skip and the next-episode countdown share one row, so neither covers the other.
        Row(Modifier.align(Alignment.BottomEnd).padding(32.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The skip button shows only while the controller reports an active segment, labelled
            // by its kind.
            c.activeSegment?.let { seg ->
                PillButton(seg.kind.label, onClick = { c.skipSegment() })
            }
            if (countdownLeft.intValue > 0) {
                // Cancel sets stay, which makes counting false; the countdown effect then stops
                // and clears the number.
                PillButton("Cancel", onClick = { stay.value = true })
                PillButton("Next episode in ${countdownLeft.intValue}", filled = true, onClick = playNext)
            }
        }
        // The controls are hidden while any sheet is open.
        if (controls.value && sheet.value == null) PlayerControls(c, context, onSheet = { sheet.value = it })
        when (val open = sheet.value) {
            null -> {}
            // Sources use their own panel; every other sheet goes into SidePanel with its title.
            Sheet.SOURCES -> SourcesPanel(c) { sheet.value = null }
            else -> SidePanel(open.title, onClose = { sheet.value = null }) { SheetBody(open, c, onSheet = { sheet.value = it }) }
        }
    }
}

/**
 * Walks the chain of base contexts until it finds an Activity. It returns null when the chain ends
 * without one.
 */
private fun Context.activity(): Activity? {
    var ctx: Context? = this
    while (ctx is ContextWrapper) { if (ctx is Activity) return ctx; ctx = ctx.baseContext }
    return null
}

/** "1:02:03" or "2:03". */
internal fun clock(ms: Long): String {
    // Negative times count as 0. For example, 3,723,000 ms gives 3723 s and "1:02:03", and 123,000
    // ms gives "2:03".
    val s = ms.coerceAtLeast(0L) / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** Buffering, searching, torrent progress and errors in the middle of the picture. */
@Composable
private fun PlayerStatus(c: PlayerController, modifier: Modifier, onSources: () -> Unit) {
    Column(modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A controller error always shows. A search error shows only once searching has stopped
        // with no links found.
        val error = c.error ?: c.searchError?.takeIf { c.links.isEmpty() && !c.searching }
        when {
            error != null -> {
                Text(error, color = Color.White, style = MaterialTheme.typography.titleMedium)
                c.appIssue?.let { Text(it, color = Palette.muted, style = MaterialTheme.typography.bodySmall) }
                PillButton("Sources", modifier = Modifier.padding(top = 12.dp), onClick = onSources)
            }
            // Without a current link, an ongoing search comes first; when auto play is off, the
            // user is asked to pick a source.
            c.current == null && c.searching -> Text("Looking for sources\u2026", color = Color.White)
            c.current == null && !c.autoPlay -> PillButton("Choose a source", onClick = onSources)
            c.buffering -> {
                Spinner()
                c.torrentStatus?.let {
                    // Speed is whole KB/s, from bytes divided by 1024, and ready is a fraction
                    // shown as a whole percent.
                    Text("${it.phase} \u00b7 ${it.peers} peers \u00b7 ${it.bytesPerSecond / 1024} KB/s \u00b7 ${(it.ready * 100).toInt()}%",
                        color = Color.White, modifier = Modifier.padding(top = 8.dp))
                }
            }
        }
        c.translating?.let { Text("Translating subtitles to $it\u2026", color = Palette.muted) }
        if (c.slowWarning) Text("The connection is slow: try another source or a lower quality.", color = Palette.muted)
    }
}

/** Top bar, play/pause and seek bar, and the row of option sheets. */
@Composable
private fun PlayerControls(c: PlayerController, context: Context, onSheet: (Sheet) -> Unit) {
    Column(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f)).padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconAction(Icons.AutoMirrored.Filled.ArrowBack, "Back") { Nav.back() }
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Text(c.response.name, color = Color.White, style = MaterialTheme.typography.titleLarge, maxLines = 1)
                // Only the parts that are not null are joined, with a middle dot between them.
                Text(listOfNotNull(c.playable.label, c.current?.name, c.measured, SleepTimer.label()?.let { "Sleep: $it" })
                    .joinToString(" \u00b7 "), color = Palette.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
            // Casting hands the current link to a connected receiver and pauses here.
            if (Cast.available(context)) IconAction(Icons.Filled.Cast, "Cast") {
                val link = c.current
                // With no receiver connected yet, the Cast framework's chooser picks one first.
                if (!Cast.connected(context)) Cast.choose(context)
                else if (link != null && Cast.play(context, link, c.response.name, c.playable.label, c.response.posterUrl, c.time)) c.pause()
                else App.toast("Connect to a Cast device first")
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Play/pause shows only once playback has started.
            if (c.started) IconAction(if (c.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                if (c.playing) "Pause" else "Play") { c.togglePause() }
        }
        // The seek bar needs a known length, so it stays hidden while the length is 0.
        if (c.length > 0L) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(clock(c.time), color = Color.White)
                Slider(value = c.time.toFloat().coerceIn(0f, c.length.toFloat()), onValueChange = { c.seekTo(it.toLong()) },
                    valueRange = 0f..c.length.toFloat(), modifier = Modifier.weight(1f).padding(horizontal = 12.dp))
                Text(clock(c.length), color = Color.White)
            }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The Quality chip shows only when the controller has variants to pick from.
            items(Sheet.entries.filter { it != Sheet.QUALITY || c.variants.isNotEmpty() }) { s ->
                Chip(s.title, compact = true, onClick = { onSheet(s) })
            }
        }
    }
}

/** A panel on the right for one sheet. */
@Composable
private fun SidePanel(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    // A full-screen layer behind the panel closes it when tapped outside the panel.
    Box(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { onClose() } })
    FocusOverlay("player-sheet") { trap ->
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
            Column(
                Modifier.then(trap).width(380.dp).fillMaxHeight()
                    .glassPanel(RoundedCornerShape(topStart = 22.dp, bottomStart = 22.dp), false)
                    .pointerInput(Unit) { detectTapGestures { } }
                    .padding(18.dp),
            ) {
                Text(title, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(bottom = 10.dp))
                content()
            }
        }
    }
}

/** One option row: [label], marked when [on]. */
@Composable
private fun Option(label: String, on: Boolean = false, onClick: () -> Unit) {
    Chip(label, on, modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp), onClick = onClick)
}

/** Choice chips that wrap. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Choices(values: List<Pair<T, String>>, selected: T?, onPick: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // A chip is marked when its value equals selected; passing null marks none.
        values.forEach { (v, label) -> Chip(label, v == selected, compact = true, onClick = { onPick(v) }) }
    }
}

/** A delay shown in ms with steps back and forward. */
@Composable
private fun DelaySteps(ms: Long, onSet: (Long) -> Unit) {
    // Positive values get a "+"; negative ones already carry their minus, and 0 shows as "0 ms".
    Text("${if (ms > 0) "+" else ""}$ms ms", style = MaterialTheme.typography.titleMedium)
    Choices(listOf(-1000L to "\u22121 s", -250L to "\u2212250 ms", 0L to "Reset", 250L to "+250 ms", 1000L to "+1 s"), null) {
        // Reset sets 0 and every other step adds to the current value: 250 with a −1 s step gives
        // −750.
        onSet(if (it == 0L) 0L else ms + it)
    }
}

@Composable
private fun SheetBody(sheet: Sheet, c: PlayerController, onSheet: (Sheet) -> Unit) {
    // This scope belongs to the sheet, so a subtitle download started here is tied to the sheet's
    // composition.
    val scope = rememberCoroutineScope()
    // Bumped after changes read back through controller calls and Settings. Through key(tick) it
    // rebuilds the body, which rereads the marks and also resets state remembered inside.
    var tick by remember { mutableIntStateOf(0) }
    LazyColumn {
        item { key(tick) {
            when (sheet) {
                Sheet.SOURCES -> {}
                Sheet.SUBTITLES -> {
                    // These chips open the subtitle sub-sheets; the SUBTITLES sheet itself only
                    // lists tracks.
                    Choices(listOf(Sheet.ONLINE to "Search online", Sheet.TRANSLATE to "Translate", Sheet.SUB_STYLE to "Style",
                        Sheet.SUB_SYNC to "Sync"), null, onSheet)
                    // An embedded track is marked only when no external subtitle is selected.
                    c.spuTracks().forEach { t -> Option(t.name, c.selectedSubtitle == null && c.spuTrack() == t.id) { c.pickSpu(t.id); tick++ } }
                    c.subtitles.forEach { s -> Option(OnlineSubtitles.languageName(s.lang), c.selectedSubtitle == s.url) { c.pickSubtitle(s) } }
                    c.addedFiles.forEach { (f, name) -> Option(name, c.selectedSubtitle == f.absolutePath) { c.selectFile(f) } }
                }
                Sheet.ONLINE -> OnlineSheet(c, onPick = { r -> scope.launch { downloadSubtitle(r, c) } })
                Sheet.TRANSLATE -> {
                    val from = c.translateSourceName()
                    Text(if (from == null) "No subtitles to translate yet." else "From: $from", color = Palette.muted)
                    // The language list shows only when there is a subtitle to translate from.
                    if (from != null) SubtitleTranslator.languages.forEach { (code, name) -> Option(name) { c.translateSubtitles(code) } }
                }
                Sheet.SUB_STYLE -> {
                    val look = SubtitleStyle.current()
                    // Each style change is applied to the controller, and the subtitle is reloaded
                    // so the change shows.
                    val restyle = { c.restyle(); c.reloadSubtitle(); tick++ }
                    Text("Size"); Choices(SubtitleStyle.sizes, look.size) { Settings.subtitleSize = it; restyle() }
                    // The stored colour is upper-cased before it is compared with the choice
                    // values.
                    Text("Colour"); Choices(SubtitleStyle.colors, look.color.uppercase()) { Settings.subtitleColor = it; restyle() }
                    Text("Edge"); Choices(SubtitleStyle.edges, look.edge) { Settings.subtitleEdge = it; restyle() }
                    Text("Position"); Choices(SubtitleStyle.heights, look.height) { Settings.subtitleHeight = it; restyle() }
                    val clean = SubtitleStyle.currentClean()
                    SwitchRow("Remove sound descriptions", null, clean.noCaptions) { Settings.subtitleNoCaptions = it; restyle() }
                    SwitchRow("Remove ads", null, clean.noAds) { Settings.subtitleNoAds = it; restyle() }
                    SwitchRow("Upper case", null, clean.uppercase) { Settings.subtitleUppercase = it; restyle() }
                }
                Sheet.SUB_SYNC -> DelaySteps(c.subtitleDelay) { c.syncSubtitles(it) }
                Sheet.AUDIO_SYNC -> DelaySteps(c.audioDelay) { c.syncAudio(it) }
                Sheet.AUDIO -> c.audioTracks().forEach { t -> Option(t.name, c.audioTrack() == t.id) { c.pickAudio(t.id); tick++ } }
                // The steps are 100, 125, 150, 175 and 200 percent.
                Sheet.BOOST -> Choices((100..200 step 25).map { it to "$it%" }, c.boost) { c.changeBoost(it) }
                Sheet.LEVEL -> {
                    // Levelling settings take effect only through reopen, so both the switch and
                    // the strength call it.
                    SwitchRow("Even out loud and quiet sounds", null, Settings.levelAudio) { Settings.levelAudio = it; c.reopen(); tick++ }
                    Choices(listOf(1 to "Light", 2 to "Medium", 3 to "Strong"), Settings.levelStrength) {
                        Settings.levelStrength = it; c.reopen(); tick++
                    }
                }
                Sheet.SPEED -> Choices(listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f).map { it to "${it}x" }, c.speed) { c.setRate(it) }
                Sheet.ZOOM -> Choices(Zoom.entries.map { it to it.label }, c.zoom) { c.setZoomMode(it) }
                Sheet.QUALITY -> {
                    Option("Auto", c.variant == null) { c.setQuality(null) }
                    c.variants.forEach { v -> Option(v.label, c.variant == v) { c.setQuality(v) } }
                }
                Sheet.ENGINE -> {
                    var keep by remember { mutableStateOf(false) }
                    EngineKind.entries.forEach { k ->
                        Option("${k.label}: ${k.detail}", c.engine.kind == k) {
                            // While the controller asks which engine to use, a pick answers it,
                            // along with the remember switch. At any other time a pick switches
                            // engines.
                            if (c.askingEngine) c.chooseEngine(k, keep) else c.useEngine(k)
                        }
                    }
                    if (c.askingEngine) SwitchRow("Remember for ${c.sourceKind().label}", null, keep) { keep = it }
                }
                // Only the end-of-episode choice, -1, can be marked, since timed choices are
                // passed null.
                Sheet.SLEEP -> Choices(SleepTimer.choices, if (SleepTimer.atEnd) -1 else null) { SleepTimer.set(it); tick++ }
            }
        } }
    }
}

/** Online subtitles for the playing title, preferred languages first. */
@Composable
private fun OnlineSheet(c: PlayerController, onPick: (OnlineSubtitles.Result) -> Unit) {
    // found stays null until the search returns, which shows the spinner.
    var found by remember { mutableStateOf<List<OnlineSubtitles.Result>?>(null) }
    var failed by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(c) {
        // Sorting on a Boolean puts false first, so matching languages lead, and the sort keeps
        // the order within each group.
        runCatching { OnlineSubtitles.search(OnlineSubtitles.query(c.response, c.playable.season, c.playable.episode)) }
            .onSuccess { list -> found = list.sortedBy { !OnlineSubtitles.matches(it.language, Settings.subtitleLanguage) } }
            .onFailure { failed = it.message ?: it.toString() }
    }
    when {
        // A failure is checked before the spinner, so a failed search never keeps spinning.
        failed != null -> Text("Couldn't search: $failed", color = Palette.muted)
        found == null -> Spinner()
        found!!.isEmpty() -> Text("No subtitles found for this title.", color = Palette.muted)
        else -> found!!.forEach { r -> Option(r.languageName) { onPick(r) } }
    }
}
