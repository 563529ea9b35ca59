/*
 * Builds the About section of a Compose settings screen. It shows a header with the logo, app
 * name, installed version and credit line. Below that are buttons that open the source page in a
 * browser or start a glitch report, then platform-dependent hints and, on non-TV devices, a
 * shake-to-report switch. The private read and write helpers only get or set a MutableState value.
 * Some actions work only through shared objects: the report button assigns GlitchReport.draft, and
 * the switch writes Settings.shakeToReport.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.elvarex.cloudstream3.CloudStreamApp
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.DnsProvider
import io.github.zenvevio.cloudstream.GlitchReport
import io.github.zenvevio.cloudstream.Settings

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
        { CloudStreamApp.openBrowser("https://code.example/example-dev/stream-goat", findActivity(context)) }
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
