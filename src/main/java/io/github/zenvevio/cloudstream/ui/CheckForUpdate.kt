package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.Updates

/**
 * Checks for a newer release, then either marks it as available or
 * tells the user by toast that they are up to date or that the check failed.
 */
internal suspend fun checkForUpdate(versionName: String, checking: MutableState<Boolean>) {
    val result = runCatching { Updates.check(versionName) }
    // Cleared before the outcome is handled, so the checking flag resets on success and failure
    // alike.
    checking.value = false

    // A null release means no newer version exists.
    result.onSuccess { release ->
        if (release == null) App.toast("You have the latest version")
        else UpdateState.available = release
    }
    result.onFailure { App.toast("Couldn't check: ${it.message}") }
}
