/*
 * Wraps a cleanup callback that runs when the effect is disposed.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.DisposableEffectResult

internal class DownloadsTabDisposer(private val off: () -> Unit) : DisposableEffectResult {
    override fun dispose() = off()
}
