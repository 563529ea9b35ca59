/*
 * Detaches the observer when the effect is disposed, so it receives no lifecycle events after
 * leaving composition.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class RemoveLifecycleObserver(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver) :
    DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
