/*
 * Shows the Live TV settings: a list of saved sources with refresh and delete, and a form that
 * adds an M3U, Xtream or Stalker provider or imports a playlist file from the device. Form fields
 * and one busy flag are held in remembered Compose state. Network and file work runs on
 * Dispatchers.IO inside the composition's coroutine scope, and each result is reported with a
 * toast. After a successful add, import or refresh, the version counter is bumped so the source
 * list reads LiveTv.sources again.
 */
package io.github.zenvevio.cloudstream.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.LiveTv
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Tabs shown at the very top of **Openflix Options**, in display order. */
private val SECTIONS = listOf(
    "Provider Settings",
    "Theme Settings",
    "Hidden Providers",
    "Live TV",
    "Settings Management",
)

/**
 * Gives the label used both in source rows and in the "Adding …" heading; the when covers every
 * Kind, so adding a Kind means adding a branch here.
 */
private fun kindLabel(k: LiveTv.Kind) = when (k) {
    LiveTv.Kind.M3U -> "M3U Playlist"
    LiveTv.Kind.XTREAM -> "Xtream Codes"
    LiveTv.Kind.STALKER -> "Stalker / MAC Portal"
}

@Composable
internal fun LiveTvSection() {
    // Bumped after each source change so the source list is read again.
    var version by remember { mutableIntStateOf(0) }

    var kind by remember { mutableStateOf(LiveTv.Kind.M3U) }
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var mac by remember { mutableStateOf("") }
    // One flag guards adding, importing and refreshing.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // A null uri means the picker was cancelled, so nothing changes. The trimmed Name field
    // becomes the import title. Busy is cleared before the result is checked, so controls come
    // back after a failure too. On success only version is bumped and the form keeps its fields.
    fun pickFile(uri: Uri?) {
        if (uri == null) return
        busy = true
        scope.launch {
            val r = withContext(Dispatchers.IO) { LiveTvClient.addFile(ctx, uri, name.trim()) }
            busy = false
            r.onSuccess {
                App.toast("Imported ${it.title ?: "file"}: ${it.channels.size} channels")
                version++
            }.onFailure { App.toast("Import failed: ${it.message}") }
        }
    }

    // Ignored while the URL is blank or work is running. Only the password goes through untrimmed.
    // On success every text field is cleared, but the selected kind stays.
    fun submit() {
        if (url.isBlank() || busy) return
        busy = true
        scope.launch {
            val r = withContext(Dispatchers.IO) {
                LiveTvClient.add(kind, name.trim(), url.trim(), user.trim(), pass, mac.trim())
            }
            busy = false
            r.onSuccess {
                App.toast("Added ${it.title ?: kind.name}: ${it.channels.size} channels")
                version++
                name = ""; url = ""; user = ""; pass = ""; mac = ""
            }.onFailure { App.toast("Add failed: ${it.message}") }
        }
    }

    // Use the widest filter and guard the launch instead of crashing.
    val filePick = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()) { pickFile(it) }
    // Opens the document picker for any MIME type. If launch throws, for example when no app
    // handles the request, a toast appears instead of a crash. Busy is not set here; pickFile sets
    // it only once a uri arrives.
    fun launchPick() {
        if (busy) return
        runCatching { filePick.launch(arrayOf("*/*")) }
            .onFailure { App.toast("No file picker on this device") }
    }

    Section("Sources") {
        // Reading version here subscribes this scope to the counter, so a bump recomposes it and
        // LiveTv.sources is read again. The first element of the pair is then thrown away.
        val count = (version to LiveTv.sources).second.size
        OutlinedButton(onClick = {
            if (!busy) {
                busy = true
                // The same busy flag blocks adding and importing while the refresh runs. It is
                // cleared and the list re-read once refreshAll returns on the IO dispatcher.
                scope.launch {
                    withContext(Dispatchers.IO) { LiveTv.refreshAll() }
                    busy = false
                    version++
                }
            }
        },
            modifier = Modifier.focusable().focusEnabled()) { Text("Refresh all") }
        Spacer(Modifier.height(10.dp))
        // Each row reads the list again by index, relying on count having been taken from the same
        // read above.
        repeat(count) { i ->
            val s = (version to LiveTv.sources).second[i]
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("${kindLabel(s.kind)}  —  ${s.title ?: s.url}",
                        color = TextPrimary, fontWeight = FontWeight.SemiBold)
                    // A recorded error is appended to the count: 120 channels with lastError
                    // "timeout" gives "120 channels · ⚠ timeout".
                    val channelsLine = if (s.lastError.isNotEmpty())
                        "${s.channelCount} channels · ⚠ ${s.lastError}"
                    else "${s.channelCount} channels"
                    // A non-empty fileName marks an imported file, which shows no refresh time.
                    // Such a source is labelled "Imported file" when it has channels and "Failed
                    // import" when it has zero, for example "Imported file · 120 channels".
                    val refreshedLine = if (s.fileName.isNotEmpty())
                        "${if (s.channelCount > 0) "Imported file" else "Failed import"} · $channelsLine"
                    else "Refreshed ${formatDate(s.refreshedAt)} · $channelsLine"
                    Text(refreshedLine, color = TextSecondary, fontSize = 12.sp)
                }
                // Remembered inside the row, so each row keeps its own confirmation state.
                var askDel by remember { mutableStateOf(false) }
                if (askDel) {
                    ConfirmDialog("Delete ${s.kind.name} source?",
                        "\"${s.title ?: s.url}\" and its channels will be removed from the TV guide.",
                        confirmLabel = "Delete",
                        onConfirm = { io.github.zenvevio.cloudstream.LiveTv.deleteSource(s.key) },
                        onDismiss = { askDel = false })
                }
                BorderedButton("Delete") { askDel = true }
            }
        }
    }

    Section("Add Provider") {
        // Switching to M3U or Xtream clears the URL and credentials; Stalker below keeps the URL.
        // No kind button clears the name or the MAC.
        BorderedButton("M3U") { kind = LiveTv.Kind.M3U; url = ""; user = ""; pass = "" }
        BorderedButton("M3U File") { launchPick() }
        BorderedButton("Xtream Codes") { kind = LiveTv.Kind.XTREAM; url = ""; user = ""; pass = "" }
        BorderedButton("Stalker Portal") { kind = LiveTv.Kind.STALKER; user = ""; pass = "" }

        Spacer(Modifier.height(10.dp))
        Text("Adding ${kindLabel(kind)}", color = AccentDeep, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        FormField(name, { name = it }, "Name (optional)")
        // For Stalker the hint allows a MAC to be written after the portal URL, as well as in the
        // separate MAC field.
        FormField(url, { url = it },
            if (kind == LiveTv.Kind.STALKER) "Portal URL + optional MAC, e.g. http://host/c/ 00:1A:79:xx:xx:xx"
            else "URL")

        if (kind == LiveTv.Kind.XTREAM) {
            FormField(user, { user = it }, "Username")
            FormField(pass, { pass = it }, "Password")
        }
        if (kind == LiveTv.Kind.STALKER) {
            FormField(mac, { mac = it }, "MAC address (optional, e.g. 00:1A:79:xx:xx:xx)")
        }
        if (kind == LiveTv.Kind.M3U) Text(
            "Paste a playlist URL, or choose an .m3u file stored on this device.",
            color = TextSecondary, fontSize = 12.sp)
        // Shown during any running add, import or refresh, since all three share the busy flag.
        if (busy) {
            Spacer(Modifier.height(6.dp))
            Text("Adding…  —  large playlists can take a moment to load",
                color = TextSecondary, fontSize = 13.sp)
        }
        Spacer(Modifier.height(14.dp))
        Button(
            onClick = { submit() },
            enabled = !busy,
            colors = ButtonDefaults.buttonColors(containerColor = AccentDeep),
            modifier = Modifier.fillMaxWidth().focusable().focusEnabled()
        ) {
            // While busy the label says work is running; otherwise it names the selected kind.
            Text(
                when {
                    busy -> "Adding provider…"
                    kind == LiveTv.Kind.M3U -> "Add M3U Provider"
                    kind == LiveTv.Kind.XTREAM -> "Add Xtream Provider"
                    else -> "Add Stalker Provider"
                }
            )
        }
    }
}
