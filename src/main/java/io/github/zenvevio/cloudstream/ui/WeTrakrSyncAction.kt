package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.WeTrakrSync

/** Pulls from WeTrakr, ignoring failures, then clears the syncing flag. */
internal suspend fun syncWeTrakr(syncing: MutableState<Boolean>) {
    // Failures are swallowed, so the flag clears and the toast shows regardless.
    runCatching { WeTrakrSync.pull(true) }
    syncing.value = false
    App.toast("WeTrakr synced")
}
