/*
 * Renders the Home tab. HomeScreen gets the remembered home state and shows the wide or phone
 * layout. On phones it overlays the editor while state.editing is set, and the editor closes by
 * clearing that flag. With no providers it falls back to NoExtensions, which uses PluginManager's
 * progress, failures and installed list plus Engine's providers to explain why Home is empty. Its
 * buttons either clear the language and media settings and bump the plugin version, or retry
 * failed loads in the background.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.CloudBackup
import io.github.zenvevio.cloudstream.ContentFilter
import io.github.zenvevio.cloudstream.Engine
import io.github.zenvevio.cloudstream.PluginManager
import io.github.zenvevio.cloudstream.Settings
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Composable
fun HomeScreen() {
    val state = rememberHomeState()
    // The early return means no layout and no editor is composed without providers.
    if (state.providers.isEmpty()) { NoExtensions(); return }
    if (isWide()) WideHome(state) else {
        PhoneHome(state)
        if (state.editing) HomeEditor(state) { state.editing = false }
    }
}

@Composable
private fun NoExtensions() {
    val progress by PluginManager.progress.collectAsState()
    // While extensions are still being loaded, show a spinner instead of the empty state.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // return@Box leaves only the Box content lambda, so the spinner replaces the whole
        // empty-state column while loading runs.
        if (progress.running) { Spinner(); return@Box }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            val installed = PluginManager.installed()
            if (installed.isNotEmpty()) {
                // Extensions are installed but none shows on Home: explain why
                // (load errors, active filters, or no main pages at all).
                val errors = PluginManager.failures
                val all = Engine.allProviders()
                // A provider counts as hidden only if it has a main page and ContentFilter rejects
                // it. For example, five providers, three with main pages and one of those
                // rejected, gives a count of 1.
                val filtered = all.filter { it.hasMainPage }.filter { !ContentFilter.allows(it) }
                EmptyState(
                    title = "${installed.size} extensions installed, none on Home",
                    body = buildList {
                        if (errors.isNotEmpty())
                            // At most three failures are listed. Each shows its key and message,
                            // or the exception class name when the message is null, and is cut to
                            // 120 characters.
                            add("${errors.size} couldn't load: " + errors.entries.take(3).joinToString("; ") {
                                (it.key + " (" + (it.value.message ?: it.value.javaClass.simpleName) + ")").take(120)
                            })
                        if (filtered.isNotEmpty()) add("${filtered.size} are hidden by your extension languages or preferred media (Settings → Providers), or by this profile.")
                        // This line is added only when neither other reason applies, so the body
                        // is never empty.
                        if (errors.isEmpty() && filtered.isEmpty()) add("None of them has a Home page of its own (some extensions only search).")
                    }.joinToString("\n"),
                    action = "Extensions"
                ) { Nav.select(Tab.EXTENSIONS) }
                if (filtered.isNotEmpty()) PillButton("Show all languages and media") {
                    // Both settings are emptied before bumpVersion runs, so whatever reacts to the
                    // new version sees the cleared values.
                    Settings.extensionLanguages = emptySet(); Settings.mediaTypes = emptySet()
                    PluginManager.bumpVersion()
                }
                if (errors.isNotEmpty()) PillButton("Try loading them again", modifier = Modifier.padding(top = 8.dp)) {
                    // GlobalScope keeps the retry running even after this screen leaves
                    // composition.
                    GlobalScope.launch { retryFailedLoads() }
                }
            } else {
                EmptyState(
                    title = "Welcome to Stream Goat",
                    body = "Add a repository and install an extension to fill Home. " +
                        "Extensions are the same ones the official app uses.",
                    action = "Add extensions"
                ) { Nav.select(Tab.EXTENSIONS) }
                // The restore button appears only when CloudBackup is configured.
                if (CloudBackup.configured) PillButton("Restore from Google Drive", Icons.Filled.CloudDownload) { CloudUi.restoreFromDrive() }
            }
        }
    }
}
