/*
 * Builds the Compose settings sections for extension filters, downloads, site-address overrides,
 * backups and app updates, plus an update dialog and a screen that tests every extension. Each
 * section copies its starting values from a store such as Settings, Updates, RepositoryManager or
 * SiteOverrides into remembered state once. Each control then writes a new value to both the local
 * state, which redraws the UI, and the store. Slow work runs on a coroutine scope remembered by
 * the composable, and busy flags make repeated taps do nothing while a job is running. The test
 * screen keeps plain mutable rows and bumps a counter on each change so Compose redraws them.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.elvarex.cloudstream3.CloudStreamApp
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.TvType
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.Backup
import io.github.zenvevio.cloudstream.Engine
import io.github.zenvevio.cloudstream.PluginManager
import io.github.zenvevio.cloudstream.RepositoryManager
import io.github.zenvevio.cloudstream.Settings
import io.github.zenvevio.cloudstream.SiteOverrides
import io.github.zenvevio.cloudstream.StremioApi
import io.github.zenvevio.cloudstream.Updates
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Keys are lowercase codes, and languageName lowercases its input before the lookup, so "FR" and
 * "fr" both give French.
 */
private val languageNames = mapOf(
    "en" to "English", "hi" to "Hindi", "te" to "Telugu", "ta" to "Tamil",
    "ml" to "Malayalam", "bn" to "Bengali", "ur" to "Urdu",
    "es" to "Spanish", "mx" to "Spanish (Mexico)", "pt" to "Portuguese",
    "fr" to "French", "de" to "German", "it" to "Italian",
    "ar" to "Arabic", "tr" to "Turkish", "ru" to "Russian",
    "pl" to "Polish", "id" to "Indonesian", "vi" to "Vietnamese",
    "th" to "Thai", "ko" to "Korean", "ja" to "Japanese",
    "zh" to "Chinese", "tl" to "Filipino", "fa" to "Persian",
    "uni" to "Multi-language"
)

/** Readable name of a language code; unknown codes are shown in capitals. */
fun languageName(code: String): String = languageNames[code.lowercase()] ?: code.uppercase()

/**
 * Changes to the language and media filters are saved on every tap, and each one also bumps
 * PluginManager's version; the switches only save their flag.
 */
@Composable
fun ProvidersSection() {
    Heading("Extension languages")
    Hint("Only extensions in these languages show on Home and in Search. None picked = all languages.")
    // Read from Settings once, when the section enters composition; the remember has no key, so
    // later changes made elsewhere show only after the section is recomposed from scratch.
    var langs by remember { mutableStateOf(Settings.extensionLanguages) }
    // Takes the trimmed, lowercased language of every non-Stremio provider and drops blanks, so "
    // FR " becomes "fr". It adds "en" and "hi" so they are always offered, removes duplicates and
    // sorts by display name, not by code.
    val known = remember {
        Engine.allProviders().filter { it !is StremioApi }
            .mapNotNull { it.lang?.trim()?.lowercase()?.ifEmpty { null } }
            .plus(listOf("en", "hi")).distinct().sortedBy { languageName(it) }
    }
    // The empty code is the "All languages" chip, which is selected only while the set is empty,
    // and tapping it clears the set. Any other chip toggles: tapping "ta" adds it if absent and
    // removes it if present. Removing the last code leaves an empty set, which again means all
    // languages.
    ChoiceChips(listOf("") + known, { if (it.isEmpty()) "All languages" else languageName(it) },
        { if (it.isEmpty()) langs.isEmpty() else it in langs }) { code ->
        langs = when { code.isEmpty() -> emptySet(); code in langs -> langs - code; else -> langs + code }
        // Saves the set before bumping the version, on every tap, including a tap that only clears
        // the set.
        Settings.extensionLanguages = langs
        PluginManager.bumpVersion()
    }

    Heading("Preferred media")
    Hint("Only extensions that offer these types show. None picked = everything.")
    var types by remember { mutableStateOf(Settings.mediaTypes) }
    // Works like the language chips, with null as the "Everything" chip. Types are stored by enum
    // name, so picking Movie puts the string "Movie" in Settings.mediaTypes.
    ChoiceChips(listOf<TvType?>(null) + listOf(TvType.Movie, TvType.TvSeries, TvType.Anime,
        TvType.AsianDrama, TvType.Cartoon, TvType.Documentary, TvType.Live),
        { it?.let(::typeLabel) ?: "Everything" },
        { if (it == null) types.isEmpty() else it.name in types }) { t ->
        types = when { t == null -> emptySet(); t.name in types -> types - t.name; else -> types + t.name }
        Settings.mediaTypes = types
        PluginManager.bumpVersion()
    }

    Heading("Extension updates")
    var autoUpdate by remember { mutableStateOf(Settings.autoUpdateExtensions) }
    SwitchRow("Update extensions automatically", "When the app starts.", autoUpdate) {
        autoUpdate = it
        Settings.autoUpdateExtensions = it
    }
    var autoInstall by remember { mutableStateOf(Settings.autoInstallExtensions) }
    SwitchRow("Install new extensions automatically",
        "Every extension of your repositories that isn't installed yet (in your languages), when the app starts.",
        autoInstall) {
        autoInstall = it
        Settings.autoInstallExtensions = it
    }
    // Set before the launch and cleared after updateExtensionsNow returns. Because that function
    // catches failures, the flag is also reset after a failed update, and taps in between do
    // nothing.
    var updating by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        PillButton(if (updating) "Updating…" else "Update extensions now", Icons.Filled.Refresh,
            primary = false, compact = true,
            onClick = { if (!updating) { updating = true; scope.launch { updateExtensionsNow(); updating = false } } })
        PillButton("Test all extensions", Icons.Filled.PlayArrow, primary = false, compact = true,
            onClick = { Nav.open(Screen.ProviderTests) })
    }
}

/** Updates every installed extension that its repository has replaced, and says what changed. */
private suspend fun updateExtensionsNow() {
    // Any exception becomes a toast with its message. An empty result reads "up to date", and
    // otherwise the names are joined with ", ", so ["A", "B"] gives "Updated A, B".
    val updated = runCatching { PluginManager.updateAll() }
    App.toast(updated.fold({ if (it.isEmpty()) "Extensions are up to date" else "Updated ${it.joinToString()}" },
        { "Couldn't update: ${it.message}" }))
}

/**
 * Plural labels for the seven types offered as chips; any other TvType falls back to its enum
 * name.
 */
private fun typeLabel(t: TvType) = when (t) {
    TvType.Movie -> "Movies"; TvType.TvSeries -> "TV series"; TvType.Anime -> "Anime"
    TvType.AsianDrama -> "Asian dramas"; TvType.Cartoon -> "Cartoons"; TvType.Documentary -> "Documentaries"
    TvType.Live -> "Live"; else -> t.name
}

@Composable
fun GeneralSection() {
    val ctx = LocalContext.current
    Heading("Downloads")
    var parallel by remember { mutableIntStateOf(Settings.parallelDownloads) }
    Hint("Downloads at the same time.")
    // Choices are 1 to 5, and the selected chip is the one equal to the remembered value.
    ChoiceChips((1..5).toList(), { it.toString() }, { it == parallel }) {
        parallel = it; Settings.parallelDownloads = it
    }
    Heading("Connections per download")
    var conns by remember { mutableIntStateOf(Settings.downloadConnections) }
    // Only these six counts can be picked, and the value is saved as soon as a chip is tapped.
    ChoiceChips(listOf(1, 2, 4, 8, 12, 16), { it.toString() }, { it == conns }) {
        conns = it; Settings.downloadConnections = it
    }
    Hint("Like a download manager (IDM): a file is fetched in 4 MB pieces, or a stream in " +
        "segments, this many at the same time. More is usually faster; some sites limit " +
        "connections (then try 4).")
    var ask by remember { mutableStateOf(Settings.downloadAsk) }
    SwitchRow("Ask which source and quality", "When you press Download, choose the source and, for streams, the quality. Off: the best one is picked.", ask) {
        ask = it; Settings.downloadAsk = it
    }
    Hint("Saved in the app's own folder (Android/data/io.github.exampledev.cloudstream/files/Movies/Stream Goat).")
    PillButton("Allow running in the background", Icons.Filled.BatteryFull,
        modifier = Modifier.padding(top = 6.dp), primary = false, compact = true, onClick = {
            try {
                // Opens the system list of battery optimization exemptions, with
                // FLAG_ACTIVITY_NEW_TASK so the start also works from a non-Activity context. If
                // no screen handles the intent, the throw is caught and a toast gives the manual
                // steps instead.
                ctx.startActivity(
                    android.content.Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e: Throwable) {
                App.toast("Open Android Settings → Apps → Stream Goat → Battery → Unrestricted")
            }
        })

    Heading("Network blocks")
    // Backed directly by RepositoryManager.useJsDelivr rather than Settings, and written on every
    // toggle.
    var jsd by remember { mutableStateOf(RepositoryManager.useJsDelivr) }
    SwitchRow("GitHub proxy", "Load repositories and extensions through jsDelivr when GitHub is blocked. Updates can arrive a few days late.", jsd) {
        jsd = it; RepositoryManager.useJsDelivr = it
    }
    Hint("DNS over HTTPS is under Network.")

    Heading("Site addresses (clone site)")
    Hint("When a site moved to a new address before its extension was updated, give the new address here.")
    // Bumped after each save or reset; it keys the provider list below, so the list is rebuilt and
    // the marks are read again.
    var ver by remember { mutableIntStateOf(0) }
    // The provider whose address dialog is open; null means no dialog is shown.
    var editing by remember { mutableStateOf<com.elvarex.cloudstream3.MainAPI?>(null) }
    // Reloaded after each change so the "changed" marks are up to date.
    val apis = remember(ver) { Engine.allProviders().filter { it !is StremioApi } }
    apis.forEach { api ->
        val override = SiteOverrides.get(api)
        Row(
            Modifier.fillMaxWidth()
                .card(RoundedCornerShape(10.dp), scaleTo = 1.02f) { editing = api }
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(api.name, style = MaterialTheme.typography.titleSmall)
                Text(api.mainUrl, color = if (override != null) Palette.accent else Palette.muted,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall)
            }
            if (override != null) {
                Text("changed", color = Palette.accent,
                    style = MaterialTheme.typography.labelSmall)
            }
        }
    }
    editing?.let { api ->
        var value by remember(api) { mutableStateOf(SiteOverrides.get(api) ?: api.mainUrl) }
        SimpleDialog("Address of ${api.name}", onDismiss = { editing = null },
            confirmText = "Save",
            onConfirm = {
                SiteOverrides.set(api, value); editing = null; ver++
            },
            neutral = {
                PillButton("Original", null, primary = false, compact = true, onClick = {
                    SiteOverrides.set(api, null); editing = null; ver++
                })
            }) {
            Hint("Original: ${SiteOverrides.original(api)}")
            OutlinedTextField(value, { value = it }, Modifier.fillMaxWidth().padding(top = 8.dp), singleLine = true)
        }
    }
}

@Composable
fun BackupSection() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once. If the package lookup fails or versionName is null, "0" is shown.
    val version = remember {
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "0"
    }

    Heading("App updates")
    var checkOnStart by remember { mutableStateOf(Settings.checkUpdates) }
    SwitchRow("Check for updates",
        "Once a day, from this project's GitHub releases. Updates download and install inside " +
            "the app.",
        checkOnStart) {
        checkOnStart = it
        Settings.checkUpdates = it
    }
    // The channel is a plain string: the switch is on only when it equals "test", and turning it
    // off sets "release".
    var testChannel by remember { mutableStateOf(Updates.channel == "test") }
    SwitchRow("Test builds",
        "Get the newest test builds instead of the published versions (may have bugs).",
        testChannel) {
        testChannel = it
        Updates.setChannel(if (it) "test" else "release")
    }
    // Kept as a MutableState object and passed whole to checkForUpdate, so that function receives
    // the holder rather than a snapshot of its value.
    val checking = remember { mutableStateOf(false) }
    PillButton(if (checking.value) "Checking…" else "Check now (version $version)", Icons.Filled.SystemUpdate,
        modifier = Modifier.padding(top = 6.dp), primary = false, compact = true, onClick = {
            if (!checking.value) { checking.value = true; scope.launch { checkForUpdate(version, checking) } }
        })

    CloudBackupSection()

    Heading("Backup file")
    Hint("Settings, profiles, My list, history and progress, repositories, the list of extensions " +
        "and their settings, Live TV sources and Stremio add-ons, in one file. It also works with " +
        "the Linux app. Downloads and extension files aren't in it.")
    // Asks where to create a JSON file, suggesting Backup.fileName() as its name. A null uri means
    // the picker was cancelled, and nothing is written.
    val createLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch { saveBackup(ctx, uri) }
    }
    var restored by remember { mutableStateOf(false) }
    // After restoreBackup returns, the restart prompt appears only if CloudUi.restored is set; a
    // cancelled picker (null uri) does nothing.
    val openLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { restoreBackup(ctx, uri); restored = CloudUi.restored }
    }
    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        PillButton("Back up", Icons.Filled.Backup, compact = true, onClick = { createLauncher.launch(Backup.fileName()) })
        // Any type is allowed too, as pickers gray out files of MIME types they don't know.
        PillButton("Restore", Icons.Filled.Restore, primary = false, compact = true, onClick = {
            openLauncher.launch(arrayOf("application/json", "text/plain", "*/*"))
        })
    }
    if (restored) {
        Hint("Restart the app to finish.")
        // Starts the launcher activity in a fresh task with NEW_TASK and CLEAR_TASK, then ends the
        // process, so the app starts over with the restored data.
        PillButton("Restart now", Icons.Filled.Refresh, compact = true, onClick = {
            val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
            ctx.startActivity(intent?.addFlags(
                android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK))
            Runtime.getRuntime().exit(0)
        })
    }
}

/** Asks for a new release: Update now downloads the APK and hands it to the installer. */
@Composable
fun UpdateDialog() {
    // The dialog is shown only while UpdateState.available is non-null. Clearing it, on dismiss,
    // on a browser hand-off or after a successful install, removes the dialog.
    val available = UpdateState.available ?: return
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null when idle, and a percentage while a download runs. While busy, the confirm and
    // release-page buttons are withheld and dismissing does nothing.
    val progress = Updates.progress
    val busy = progress != null
    // Set while Android's install permission is pending; the OK button then reads "Allow and install".
    var waiting by remember { mutableStateOf(false) }
    // Back from the permission page: leave the waiting state once installing is allowed.
    LifecycleResumeEffect(Unit) {
        if (waiting && Updates.canInstall()) waiting = false
        onPauseOrDispose {}
    }

    // Takes one of three paths. With no APK, it clears the offer and opens the release page.
    // Without install permission, it sets waiting and asks for that permission, so a later tap
    // retries. Otherwise it downloads and installs on the dialog's scope. Success clears the
    // offer; failure shows a toast and keeps the dialog open.
    fun start() {
        if (available.apk == null) {
            UpdateState.available = null
            CloudStreamApp.openBrowser(available.url, ctx.findActivity())
            return
        }
        if (!Updates.canInstall()) {
            waiting = true
            Updates.askInstallPermission(ctx)
            return
        }
        scope.launch {
            runCatching { Updates.downloadAndInstall(available) }
                .onSuccess { UpdateState.available = null }
                .onFailure { App.toast("Couldn't update: ${it.message}") }
        }
    }

    // The confirm label tracks the state: none while busy, "Allow and install" while waiting, and
    // "Update now" otherwise.
    SimpleDialog(
        text = if (available.test) "A new test build is available" else "Version ${available.version} is available",
        onDismiss = { if (!busy) UpdateState.available = null },
        confirmText = if (busy) null else if (waiting) "Allow and install" else "Update now",
        onConfirm = { start() },
        neutral = if (available.apk != null && !busy) {
            {
                TextButton(onClick = { CloudStreamApp.openBrowser(available.url, ctx.findActivity()) }) {
                    Text("Release page")
                }
            }
        } else null
    ) {
        if (busy) {
            Hint("Downloading… $progress%")
            LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
        } else if (waiting) {
            Hint("Android needs your OK once: turn on \"Allow from this source\" for Stream Goat, " +
                "come back, then tap \"Allow and install\".")
        } else if (available.apk != null) {
            // Says how the update installs and what it keeps.
            val prefix = if (available.test) "${available.version.replaceFirstChar { it.uppercase() }}. " else ""
            val patched = available.patch != null
            // Sizes are bytes divided by 1_048_576. A patchSize of 3_355_443 shows as "3.2 MB",
            // with one decimal, and a size of 52_428_800 shows as "50 MB", with none.
            val patch = if (patched) "A small update (${"%.1f".format(available.patchSize / 1_048_576.0)} MB " +
                "instead of ${"%.0f".format(available.size / 1_048_576.0)} MB): " else ""
            Hint(prefix + patch + "It downloads here and installs over this version: your " +
                "extensions, settings, history and downloads are kept.")
        } else {
            Hint("There's no download for this device in this release; the release page opens.")
        }
    }
}

/**
 * The screen reads state 0 as waiting, 1 as running, 2 as passed, 3 as failed and 5 as too slow.
 * The fields are plain vars, not Compose state, so changes appear only when tick is bumped.
 */
private data class ProviderTestRow(val api: MainAPI, var state: Int = 0, var detail: String? = null)

@Composable
fun ProviderTestsScreen() {
    /**
     * Built once from Engine.providers(), without Stremio add-ons. Unlike the settings sections,
     * this uses providers() instead of allProviders().
     */
    val rows = remember {
        mutableStateListOf<ProviderTestRow>().apply {
            addAll(Engine.providers().filter { it !is StremioApi }.map { ProviderTestRow(it) })
        }
    }
    var tick by remember { mutableIntStateOf(0) } // bumped when a row's state changes
    var job by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    // Tests every extension, three at a time.
    fun start() {
        // Resets every row before launching, so "Run again" starts from a clean list.
        rows.forEach { it.state = 0; it.detail = "Waiting" }
        tick++
        job = scope.launch {
            // One child coroutine is launched per row, but the three permits let only three tests
            // run at once; the rest wait at withPermit.
            val gate = Semaphore(3)
            val jobs = rows.map { r ->
                launch {
                    gate.withPermit {
                        val t0 = System.currentTimeMillis()
                        // Each progress step marks the row as running and shows the step's label.
                        val res = ProviderTests.run(r.api) { p ->
                            r.state = 1; r.detail = p.label
                            tick++
                        }
                        r.detail = res.detail.ifBlank { null }
                        val ms = System.currentTimeMillis() - t0
                        // A pass counts whatever its time. A failure after more than 90 s is
                        // marked too slow, so a failure at 95_000 ms becomes 5 and one at 4_000 ms
                        // becomes 3.
                        r.state = when {
                            res.ok -> 2; ms > 90_000 -> 5; else -> 3
                        }
                        // Passing rows get their time appended: a detail of "Home" after 2_340 ms
                        // becomes "Home · 2.34s", and an empty detail becomes just "2.34s".
                        if (res.ok) r.detail = (r.detail?.plus(" · ") ?: "") + "${ms / 1000.0}s"
                        tick++
                    }
                }
            }
            // Waits for every child before clearing job, so the Stop button stays until the last
            // test ends. Stop cancels the parent job, and with it the children launched inside it.
            jobs.forEach { it.join() }
            job = null
        }
    }

    tick // read so the counts refresh when a row changes
    /**
     * States 2 and above count as done, so too-slow rows (5) add to the total but are neither
     * passed nor failed in the header.
     */
    val done = rows.count { it.state >= 2 }
    Column(Modifier.fillMaxSize()) {
        BackBar("Test all extensions")
        Column(Modifier.padding(horizontal = 16.dp)) {
            Text("$done / ${rows.size} · passed ${rows.count { it.state == 2 }} · failed ${rows.count { it.state == 3 }}",
                style = MaterialTheme.typography.titleMedium)
            // Skipped when there are no rows, which keeps the division away from 0 / 0.
            if (rows.isNotEmpty()) LinearProgressIndicator(progress = { done.toFloat() / rows.size },
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                color = Palette.accent, trackColor = Palette.surfaceHigh)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (job != null) {
                    PillButton("Stop", Icons.Filled.Stop, primary = false, compact = true,
                        onClick = { job?.cancel(); job = null })
                } else {
                    // "Start" is shown until at least one row has finished.
                    PillButton(if (done == 0) "Start" else "Run again", Icons.Filled.PlayArrow, compact = true,
                        onClick = { start() })
                }
            }
            Hint("Each extension: home page, a search, a title page and its sources, like when you " +
                "use it. Developers' tool: failures often mean the site is down or moved.")
        }
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are keyed by extension name.
            uniqueItems(rows, { it.api.name }) { row ->
                tick // read so the item redraws when its row changes
                DarkCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(row.api.name)
                            // A null or blank detail shows "Not tested"; the !! is reached only
                            // after that check.
                            Text(if (row.detail.isNullOrBlank()) "Not tested" else row.detail!!,
                                color = Palette.muted, maxLines = 2, overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall)
                        }
                        when (row.state) {
                            1 -> CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                            2 -> Text("✓ OK", color = androidx.compose.ui.graphics.Color(0xFF30D158))
                            3 -> Text("✗ Failed", color = androidx.compose.ui.graphics.Color(0xFFFF453A))
                            5 -> Text("⏱ Too slow", color = androidx.compose.ui.graphics.Color(0xFFFF9F0A))
                            4 -> Text("—")
                            else -> Text("· Waiting", color = Palette.muted)
                        }
                    }
                }
            }
        }
    }
}
