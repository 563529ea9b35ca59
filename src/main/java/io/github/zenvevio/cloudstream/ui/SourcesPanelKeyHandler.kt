/*
 * Shares two mutable states with its creator: it reads inside and writes parked.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

/** Clears the parked state on a key press while inside the panel; never consumes the event. */
internal class SourcesPanelKeyHandler(
    private val inside: MutableState<Boolean>,
    private val parked: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events, and presses made while outside, leave parked unchanged.
        if (inside.value && event.type == KeyEventType.KeyDown) {
            parked.value = false
        }
        // Returning false lets the same event reach other key handlers as well.
        return false
    }
}
