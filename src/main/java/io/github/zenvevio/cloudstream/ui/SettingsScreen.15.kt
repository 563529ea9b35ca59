/*
 * Builds the settings controls that link this app to external watch trackers. signIn picks one
 * sign-in path per tracking service: it checks the app ID first, sends SIMKL to a code flow,
 * refuses on TV, and otherwise opens the service's sign-in URL. WeTrakrSection is a composable
 * whose remembered state (connected, deviceCode, message, job) decides which of four views it
 * shows: unavailable, connected controls, a pending device code, or a connect button. The connect
 * coroutine moves the section from the button to the code view, then to the connected view or back
 * to the button.
 */
package io.github.zenvevio.cloudstream.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.Trackers
import io.github.zenvevio.cloudstream.WeTrakr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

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
        scope.launch { trackers.signInSimkl(state) }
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
                }.onFailure { message = "Couldn't connect to WeTrakr." }
                // Runs after both success and failure, so the code view always closes; connected
                // then picks the connected view or the button.
                deviceCode = null
            }
        }
    }

    // Shown under whichever branch is active; pressing Connect or Disconnect clears it.
    message?.let { Hint(it) }
}
