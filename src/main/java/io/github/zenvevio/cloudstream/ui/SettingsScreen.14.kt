/*
 * Renders the tracking settings: for each tracker service, a status title, a field for the
 * service's app ID and a sign-in or sign-out button. Sign-in state is held in Trackers rather than
 * in Compose, so the section listens for its changes and bumps a counter that keys each service
 * block, which rebuilds the rows. Sign-in runs in a coroutine. Simkl uses a device pin, shown
 * under its row while polling waits, and the other services open a browser through OAuth. Each
 * outcome is reported through snack.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Trackers
import kotlinx.coroutines.launch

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
                                        val p = trackers.requestDevicePin()
                                        if (p == null) {
                                            "Could not start the Simkl sign-in."
                                        } else {
                                            pin = p
                                            if (trackers.pollDeviceAuth(p)) "Signed in to Simkl."
                                            else "The Simkl sign-in timed out. Try again."
                                        }
                                    }
                                    else ->
                                        if (trackers.startOAuth(context, service)) {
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
