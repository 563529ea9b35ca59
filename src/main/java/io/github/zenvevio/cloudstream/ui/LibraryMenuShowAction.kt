/*
 * Callback that writes true into the captured menu state, so Compose readers recompose.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState

internal class LibraryMenuShowAction(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menu.value = true }
}
