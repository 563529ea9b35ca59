/*
 * Adapts a FocusManager into a key-event callback that moves focus down on a D-pad down press.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Moves focus down on a D-pad down press in the profile editor. */
internal class DownFocusKeyHandler(private val focus: FocusManager) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only the KeyDown phase acts, so the matching KeyUp returns false and focus moves once
        // per press.
        return if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown)
            // The result of moveFocus is returned, so a press with nowhere to move is reported as
            // not handled.
            focus.moveFocus(FocusDirection.Down) else false
    }
}
