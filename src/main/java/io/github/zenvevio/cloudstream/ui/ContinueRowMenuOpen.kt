/*
 * Sets the per-card menu flag, the same effect as a MENU release.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState

internal class ContinueRowMenuOpen(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = true
    }
}
