/*
 * Runs the given callback when Compose disposes the owning DisposableEffect.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.DisposableEffectResult

class LibraryDisposableEffect(
    private val off: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        off()
    }
}
