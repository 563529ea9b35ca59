/*
 * Runs the Simkl code sign-in, shows the code through pinState while it waits, and toasts the
 * outcome.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.Trackers

/**
 * Signs in to Simkl with a short code: shows the code, waits for it to be entered,
 * then reports how it went.
 */
internal suspend fun simklSignIn(trackers: Trackers, pinState: MutableState<Trackers.Pin?>) {
    runCatching { trackers.simklPin() }.onSuccess { pin ->
        pinState.value = pin
        // Clears the shown code before the toast, so the prompt closes whether or not the sign-in
        // worked, or the wait was cut off.
        val done = try { trackers.simklWait(pin) } finally { pinState.value = null }
        App.toast(if (done) "Simkl: signed in" else "Simkl: the code ran out, try again")
    }.onFailure { App.toast("Simkl: ${it.message}") }
}
