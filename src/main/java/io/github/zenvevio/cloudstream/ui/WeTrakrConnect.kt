package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.WeTrakr
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Runs the WeTrakr device-code link flow:
 *  1. Get a short pairing code from WeTrakr.
 *  2. Keep asking WeTrakr (at the code's interval) whether the user has entered it.
 *  3. Once approved, mark Connected.
 *
 * If the code expires before the user enters it, we stop and let them tap
 * Connect again for a fresh one.
 */
suspend fun connectWeTrakr(
    code: MutableState<WeTrakr.DeviceCode?>,
    connected: MutableState<Boolean>,
    status: MutableState<String>,
) {
    try {
        val dc = WeTrakr.start()
        code.value = dc

        // expiresIn and interval are in seconds. The 1000L makes the maths Long, so a large expiry
        // can't overflow Int: for example, 600 s gives a deadline 600,000 ms away.
        val expiresAt = System.currentTimeMillis() + dc.expiresIn * 1000L
        var approved = false
        while (System.currentTimeMillis() < expiresAt) {
            // The wait comes before each poll, so the first check is one interval in. The last
            // poll can land up to one interval after expiry.
            delay(dc.interval * 1000L)
            if (WeTrakr.poll(dc)) {
                approved = true
                break
            }
        }

        if (approved) {
            connected.value = true
            code.value = null
            App.toast("WeTrakr connected")
        } else {
            code.value = null
            status.value = "The code expired. Try again."
        }
    } catch (e: CancellationException) {
        // This must come before the Exception catch, or cancelling would be swallowed and reported
        // as a failed connect.
        throw e // let the cancelled coroutine unwind
    } catch (e: Exception) {
        // The code is cleared on every exit so a dead pairing code never stays on screen.
        code.value = null
        status.value = "Couldn't connect: ${e.message}"
    }
}
