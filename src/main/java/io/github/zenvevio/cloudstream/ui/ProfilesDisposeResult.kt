package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.DisposableEffectResult

/** Calls [off] when the effect is disposed. */
internal fun profilesDisposeResult(off: () -> Unit): DisposableEffectResult =
    object : DisposableEffectResult { override fun dispose() = off() }
