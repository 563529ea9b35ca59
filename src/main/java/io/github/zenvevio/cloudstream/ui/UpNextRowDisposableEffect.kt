/*
 * Adapts a plain cleanup lambda to the result type a DisposableEffect block must return.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.DisposableEffectResult

// Calls off when the DisposableEffect is disposed
class UpNextRowDisposableEffect(private val off: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        off()
    }
}
