package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/** Cancels any running WeTrakr polling job when the effect leaves the composition. */
class WeTrakrJobDisposableEffect(
    private val polling: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The value is null when no connect was started. Cancelling ends connectWeTrakr's delay
        // with a CancellationException, which it rethrows.
        polling.value?.cancel()
    }
}
