package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.player.SubtitleStyle

// On close, reports whether the clean style differs from the one the panel opened with.
class CleanStyleDisposableEffect(
	private val onApply: (Boolean) -> Unit,
	private val startClean: SubtitleStyle.Clean,
	private val cleanState: MutableState<SubtitleStyle.Clean>,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or restarts; passes true only if the current style
     * is not equal to startClean.
     */
    override fun dispose() {
        onApply(cleanState.value != startClean)
    }
}
