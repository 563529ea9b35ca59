package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Runs the given callback when the effect leaves composition.
 */
private class OnDisposeEffect(private val onDispose: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        // Compose calls this when the effect leaves composition or its keys change.
        onDispose()
    }
}
