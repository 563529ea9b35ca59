/*
 * Clears the per-card menu flag, so WatchedMenu receives false.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState

internal class ContinueRowMenuClose(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
    }
}
