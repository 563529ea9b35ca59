package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.DisposableEffectResult

/** Clears `hiddenOnHome` when the wide home layout leaves composition. */
private class WideHomeOnDispose :
    DisposableEffectResult { override fun dispose() { TopNavState.hiddenOnHome = false } }
