/*
 * Builds the extensions tab as one lazy list in three sections (repositories, installed
 * extensions, Stremio add-ons), each with its own input text and busy flag held in remembered
 * state. Buttons check their busy flag, set it, and launch an action on the composition's
 * coroutine scope, passing that flag and the state the action may update. The installed list and
 * add-on list are recomputed when PluginManager.version emits a new value, and the add-on list
 * also when addonVersion is bumped. RepositoryScreen fetches one repository's plugins on the IO
 * dispatcher once per URL and shows each against a map of installed plugins. The internal helpers
 * below build the click handlers and row content used by the row classes.
 */
package io.github.zenvevio.cloudstream.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.PluginData
import io.github.zenvevio.cloudstream.PluginManager
import io.github.zenvevio.cloudstream.PluginWrapper
import io.github.zenvevio.cloudstream.RepositoryManager
import io.github.zenvevio.cloudstream.StremioAddons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The EXTENSIONS tab: repositories, installed extensions and Stremio add-ons. */
@Composable
fun ExtensionsScreen(modifier: Modifier = Modifier) {
    // Coroutines launched from buttons belong to this composition and are cancelled when the
    // screen leaves it.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Collected as state, so each new version recomposes the screen and invalidates the remember
    // keys of installed and addons below.
    val version by PluginManager.version.collectAsState()
    // Read once on first composition; later changes show up only through this state, which the add
    // and remove actions receive.
    val repos = remember { mutableStateOf(RepositoryManager.repositories) }
    // A counter whose bump forces StremioAddons.all() to be read again, because that list has no
    // other key to change on.
    val addonVersion = remember { mutableStateOf(0) }
    var repoInput by remember { mutableStateOf("") }
    val repoBusy = remember { mutableStateOf(false) }
    val addonInput = remember { mutableStateOf("") }
    val addonBusy = remember { mutableStateOf(false) }
    val updating = remember { mutableStateOf(false) }
    // GetContent gives null when the user cancels the picker, and a null uri installs nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { installPlugin(uri, ctx) }
    }
    // A repository link opened from outside (deep link) waits here for a yes.
    val pending = PendingRepo.url
    // Keyed on the pending URL, so the prompt is asked again only when a different value arrives.
    LaunchedEffect(pending) {
        // On confirm the pending URL is cleared first so the same link is not offered again, and
        // repoBusy is set before launching so the button reads "Adding…" at once.
        if (pending != null) Confirm.ask("Add this repository?", pending, "Add") {
            PendingRepo.url = null
            repoBusy.value = true
            scope.launch { AddRepositoryAction(pending, repoBusy, repos)() }
        }
    }
    // Sorted case-insensitively by name, falling back to internalName when name is null, so "beta"
    // and "Alpha" come out as Alpha, beta.
    val installed = remember(version) { PluginManager.installed().sortedBy { (it.name ?: it.internalName).lowercase() } }
    val addons = remember(version, addonVersion.value) { StremioAddons.all() }
    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Heading("Repositories") }
        item {
            FormField(repoInput, { repoInput = it }, "Repository link or shortcode")
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Taps are ignored while busy or with blank input; the flag is set before the
                // launch, so a second tap cannot start a second add.
                PillButton(if (repoBusy.value) "Adding…" else "Add repository", Icons.Filled.Add, compact = true) {
                    if (!repoBusy.value && repoInput.isNotBlank()) {
                        repoBusy.value = true
                        scope.launch { AddRepositoryAction(repoInput.trim(), repoBusy, repos)() }
                    }
                }
                PillButton("Add from phone", Icons.Filled.PhoneAndroid, primary = false, compact = true) { Nav.open(Screen.AddFromPhone) }
            }
        }
        // One row per repository, keyed by its URL; the trailing button gets repos so a removal
        // can update the shown list.
        uniqueItems(repos.value, { it.url }) { repo ->
            ListRow(repo.name, repo.description ?: repo.url, iconUrl = repo.iconUrl, onClick = OpenRepositoryAction(repo)) {
                RemoveRepositoryButton(repo, repos)
            }
        }
        item { Heading("Installed extensions") }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                PillButton(if (updating.value) "Updating…" else "Update all", Icons.Filled.Refresh, compact = true) {
                    // Same guard as adding: the flag is set synchronously, so repeated taps during
                    // an update do nothing.
                    if (!updating.value) { updating.value = true; scope.launch { UpdateAllAction(updating)() } }
                }
                PillButton("Reload", Icons.Filled.Refresh, primary = false, compact = true) { scope.launch { reloadPlugins() } }
                PillButton("Install from file", Icons.Filled.Folder, primary = false, compact = true) { picker.launch("*/*") }
            }
        }
        if (installed.isEmpty()) item { Hint("None yet: open a repository to install its extensions.") }
        // Keys are prefixed "p|" here and "a|" for add-ons, so a plugin and an add-on with the
        // same text never clash within the one LazyColumn.
        items(installed.size, key = { "p|" + installed[it].internalName }, itemContent = ExtensionsItemContent(installed, scope))
        item { Heading("Stremio add-ons") }
        item {
            FormField(addonInput.value, { addonInput.value = it }, "Add-on link (…/manifest.json or stremio://…)")
            PillButton(if (addonBusy.value) "Installing…" else "Install add-on", Icons.Filled.Download, compact = true) {
                if (!addonBusy.value && addonInput.value.isNotBlank()) {
                    addonBusy.value = true
                    // The action is invoked with the launched coroutine's own scope.
                    scope.launch { AddonInstallAction(addonInput, addonBusy, addonVersion)(this) }
                }
            }
        }
        // The row object is built once per list pass and each item calls it with its index.
        val row = AddonItemRow(addons, addonVersion)
        items(addons.size, key = { "a|" + addons[it].url }) { row.invoke(this, it) }
    }
}

/** One repository: its extensions, each with install, update or uninstall, and "Install all". */
@Composable
fun RepositoryScreen(screen: Screen.Repository) {
    val scope = rememberCoroutineScope()
    val version by PluginManager.version.collectAsState()
    // Reset per URL; null means still loading, which the when below tells apart from an empty
    // result.
    var plugins by remember(screen.url) { mutableStateOf<List<PluginWrapper>?>(null) }
    val working = remember { mutableStateMapOf<String, Boolean>() }
    LaunchedEffect(screen.url) {
        // A repository not in the saved list (opened before being added) gets a RepositoryData
        // built from the screen's name and URL.
        val data = RepositoryManager.repositories.firstOrNull { it.url == screen.url }
            ?: io.github.zenvevio.cloudstream.RepositoryData(null, screen.name, screen.url)
        // Any failure to fetch becomes an empty list, so an unreachable repository lands on the
        // "No extensions" state instead of throwing.
        plugins = withContext(Dispatchers.IO) { runCatching { fetchRepoPlugins(data) }.getOrDefault(emptyList()) }
            .sortedWith(PluginNameComparator())
    }
    // Keyed by internalName so each row can look up its installed copy; rebuilt when the plugin
    // version changes.
    val installed = remember(version) { PluginManager.installed().associateBy { it.internalName } }
    Column(Modifier.fillMaxSize()) {
        BackBar(screen.name)
        val list = plugins
        when {
            list == null -> Spinner(Modifier.fillMaxSize())
            list.isEmpty() -> EmptyState("No extensions", "This repository lists no extensions, or it couldn't be reached.")
            else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    PillButton("Install all", Icons.Filled.Download, compact = true) {
                        // Passed the same working map the rows read, so rows can reflect this bulk
                        // run.
                        scope.launch { installUninstalledPlugins(list, installed, working) }
                    }
                }
                val row = RepositoryItemContent(list, installed, working, scope)
                items(list.size, key = { list[it].plugin.internalName }) { i -> row(this, i) }
            }
        }
    }
}

/** A repository plugin's status code as words (none for 1, working); 0 is "Down". */
internal val statusText = mapOf(0 to "Down", 2 to "Slow", 3 to "Beta")

/** The row's action button: a spinner while [busy], else an icon button. */
@Composable
internal fun StateAction(icon: ImageVector, label: String, busy: Boolean, tint: Color, onClick: () -> Unit) {
    if (busy) Spinner(Modifier.size(40.dp)) else IconAction(icon, label, tint, onClick)
}

internal fun rowContent(
    settings: ((Context) -> Unit)?, ctx: Context, itemScope: LazyItemScope, failure: Throwable?, data: PluginData, scope: CoroutineScope,
): @Composable () -> Unit = { ExtensionsActionIcons(settings, ctx, itemScope, failure, data, scope)() }

internal fun settingsClick(ctx: Context, itemScope: LazyItemScope, settings: (Context) -> Unit) = OpenSettingsAction(ctx, itemScope, settings)

internal fun reinstallClick(data: PluginData, scope: CoroutineScope) = ReinstallAction(data, scope)

/**
 * Nothing is uninstalled until the user confirms; the title uses internalName when the plugin has
 * no name.
 */
internal fun uninstallClick(data: PluginData): () -> Unit = {
    Confirm.ask("Uninstall ${data.name ?: data.internalName}?", "You can install it again from its repository.", "Uninstall") {
        UninstallAction(data)()
    }
}

/** Home's "Try loading them again": loads the extensions that failed (and any not loaded yet). */
internal suspend fun retryFailedLoads() = reloadPlugins()
