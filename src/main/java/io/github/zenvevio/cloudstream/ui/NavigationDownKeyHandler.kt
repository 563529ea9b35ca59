/*
 * Being an object that implements (KeyEvent) -> Boolean, it can be handed directly wherever a
 * key-event handler function is expected.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * On a DOWN key press, moves focus into the page; the event counts as
 * handled only when that focus move succeeds.
 */
internal object NavigationDownKeyHandler : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val type = event.type
        val key = event.key
        // The && chain short-circuits, so key-up events and other keys return false without ever
        // calling enterPage().
        return type == KeyEventType.KeyDown && key == Key.DirectionDown && FocusKeeper.enterPage()
    }
}
