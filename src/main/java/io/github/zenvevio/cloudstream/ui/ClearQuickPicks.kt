/*
 * Empties the shared quick-picks list when the disposable effect that returns this result is
 * disposed.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.DisposableEffectResult

class ClearQuickPicks : DisposableEffectResult {
    override fun dispose() {
        MusicUi.quickPicks = emptyList()
    }
}
