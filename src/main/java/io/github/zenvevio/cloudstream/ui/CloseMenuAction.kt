/*
 * Click handler that sets the shared menu state back to false, undoing OpenMenuAction.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
    }
}
