/*
 * Wraps a callback so that a DisposableEffect runs it when the effect leaves composition.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.DisposableEffectResult

/** A disposal that runs the given callback. */
class DisposeCallback(private val off: () -> Unit) : DisposableEffectResult {
    override fun dispose() = off()
}
