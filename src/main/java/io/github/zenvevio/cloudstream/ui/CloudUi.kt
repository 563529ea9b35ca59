package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.CloudBackup
import kotlinx.coroutines.launch

/**
 * UI-side state for the cloud menu (sign-in prompt + Drive-backup picker), kept in
 * Compose-observable state holders.
 */
internal object CloudUi {
    /**
     * True while the sign-in prompt should show instead of a Drive call.
     */
    var signingIn by mutableStateOf(false)
    /**
     * Null hides the picker. An empty list is never stored because an empty result shows a toast
     * instead.
     */
    var choosing by mutableStateOf<List<CloudBackup.Remote>?>(null)
    var confirm by mutableStateOf<CloudBackup.Remote?>(null)
    var restored by mutableStateOf(false)

    /** Asks for sign-in first if needed, otherwise lists the Drive backups to pick from. */
    fun restoreFromDrive() {
        if (!CloudBackup.state.value.signedIn) {
            signingIn = true
        } else {
            App.scope.launch {
                // A failed Drive listing becomes a toast rather than an exception in the app
                // scope.
                runCatching { CloudBackup.backups() }
                    .onSuccess {
                        if (it.isEmpty()) App.toast("There's no backup in this Google account yet") else choosing = it
                    }
                    .onFailure { App.toast("Couldn't reach Google Drive: ${it.message}") }
            }
        }
    }
}
