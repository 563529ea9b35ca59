/*
 * Holds the voice listening state plus start and stop callbacks, which do nothing by default.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Voice input state: [listening] tells whether speech input is active and
 * [toggle] calls [stop] or [start] accordingly.
 */
class VoiceInput {
    var listening by mutableStateOf(false)
        internal set
    /** Start/stop actions, no-ops until wired. */
    internal var start: () -> Unit = {}
    internal var stop: () -> Unit = {}
    /**
     * Chooses between the callbacks by listening, which toggle never sets itself.
     */
    fun toggle() = if (listening) stop() else start()
}
