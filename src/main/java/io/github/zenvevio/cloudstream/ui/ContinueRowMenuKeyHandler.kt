/*
 * Turns a MENU key release into setting the card's menu flag. It returns true only for that event;
 * any other event returns false and keeps propagating.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

internal class ContinueRowMenuKeyHandler(
    private val menu: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only the release opens the menu; the matching key-down is not consumed.
        if (event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_MENU &&
            event.type == KeyEventType.KeyUp
        ) {
            menu.value = true
            return true
        }
        return false
    }
}
