/*
 * Wraps a cleanup callback as a disposable effect result and calls it when the effect is disposed.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.DisposableEffectResult

class LibraryScreenDisposable(private val off: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        off()
    }
}
