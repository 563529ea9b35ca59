/*
 * Adapts a callback into a DisposableEffectResult that runs it on dispose.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.DisposableEffectResult

private class LiveTvDisposableEffect(private val off: () -> Unit) : DisposableEffectResult {
    override fun dispose() = off()
}
