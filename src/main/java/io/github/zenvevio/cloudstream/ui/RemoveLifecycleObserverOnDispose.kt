/*
 * When its Compose effect is disposed, removes the given observer from the lifecycle so it
 * receives no further events.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class RemoveLifecycleObserverOnDispose(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() { lifecycle.removeObserver(observer) }
}
