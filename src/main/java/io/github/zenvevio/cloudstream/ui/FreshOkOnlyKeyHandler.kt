/*
 * Lets confirm keys through only after a fresh, non-repeated key-down has armed the shared flag;
 * every other key passes untouched.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import android.view.KeyEvent as AndroidKeyEvent

private class FreshOkOnlyKeyHandler(
    private val armed: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        val key = e.nativeKeyEvent
        val isConfirm =
            key.keyCode == AndroidKeyEvent.KEYCODE_DPAD_CENTER ||
                key.keyCode == AndroidKeyEvent.KEYCODE_ENTER ||
                key.keyCode == AndroidKeyEvent.KEYCODE_NUMPAD_ENTER ||
                key.keyCode == AndroidKeyEvent.KEYCODE_BUTTON_A
        // Keys other than OK/Enter pass through untouched.
        if (!isConfirm) return false
        // The first key-down arms the flag and still passes on, so that press itself gets handled.
        if (key.action == AndroidKeyEvent.ACTION_DOWN && key.repeatCount == 0) {
            armed.value = true
            return false
        }
        // Up or repeat events that arrive while unarmed are swallowed.
        return if (armed.value) false else true
    }
}
