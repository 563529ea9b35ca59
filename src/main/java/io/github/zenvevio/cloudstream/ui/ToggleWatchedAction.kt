/*
 * Click handler that flips caller-owned Compose state, opening or closing the watched menu that
 * reads it.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState

internal class ToggleWatchedAction(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = !menu.value
    }
}
