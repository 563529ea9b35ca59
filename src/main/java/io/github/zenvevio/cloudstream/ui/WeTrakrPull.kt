/*
 * Pulls WeTrakr history, clears the syncing flag, then toasts the counts or an error.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.WeTrakrSync

/** Pulls the watch history from WeTrakr and marks it watched here too. */
internal suspend fun pullWeTrakr(syncing: MutableState<Boolean>) {
    // Any exception becomes null, so a failure falls back to lastError or a general message.
    val summary = runCatching { WeTrakrSync.pull(true, full = true) }.getOrNull()
    syncing.value = false
    App.toast(
        if (summary == null) WeTrakrSync.lastError ?: "Couldn't reach WeTrakr. Try again in a moment."
        else "WeTrakr: ${summary.films} films and ${summary.episodes} episodes watched, marked here too"
    )
}
