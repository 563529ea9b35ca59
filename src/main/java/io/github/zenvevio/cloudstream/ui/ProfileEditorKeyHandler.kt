/*
 * Filters profile-editor key events as a plain function type, so an instance can be passed
 * wherever a (KeyEvent) -> Boolean handler is expected.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * On a D-pad Down key press, moves focus down explicitly; the event is consumed only when
 * focus actually moved.
 */
internal class ProfileEditorKeyHandler(private val focus: FocusManager) : (KeyEvent) -> Boolean {
    /**
     * The && chain short-circuits. moveFocus runs only on a KeyDown of the Down arrow, and its
     * result becomes the return value.
     */
    override fun invoke(event: KeyEvent): Boolean = event.type == KeyEventType.KeyDown &&
        event.key == Key.DirectionDown &&
        focus.moveFocus(FocusDirection.Down)
}
