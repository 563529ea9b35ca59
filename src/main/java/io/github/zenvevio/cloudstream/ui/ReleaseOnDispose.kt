package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.DisposableEffectResult
import io.github.zenvevio.cloudstream.player.PlayerController

/** Releases the player controller when the effect leaves the composition. */
class ReleaseOnDispose(private val controller: PlayerController) : DisposableEffectResult {
    override fun dispose() {
        // Runs each time the effect is disposed, including when its keys change and it restarts.
        controller.release()
    }
}
