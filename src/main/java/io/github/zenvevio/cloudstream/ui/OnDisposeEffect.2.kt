package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.DisposableEffectResult

/** Runs the given clean-up function when disposed. */
private class OnDisposeEffect(private val off: () -> Unit) : DisposableEffectResult {
    /**
     * Calls off on every dispose; nothing stops a second call.
     */
    override fun dispose() = off()
}
