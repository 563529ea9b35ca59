/*
 * Callback that writes false into the captured menu state, which Compose readers observe.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState

internal class LibraryMenuHideAction(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menu.value = false }
}
