/*
 * Watches a card's pointer input and, on each press, stores in the shared PressState whether the
 * card was unfocused and the uptime of the press.
 */
package io.github.zenvevio.cloudstream.ui

import android.os.SystemClock
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CardPressHandler(
    private val press: PressState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass sees presses before child handlers, and nothing is consumed
                // here, so the tap still reaches them.
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.type == PointerEventType.Press) {
                    press.pressedUnselected = !press.focused
                    press.pressedAt = SystemClock.uptimeMillis()
                }
            }
        }
    }
}
