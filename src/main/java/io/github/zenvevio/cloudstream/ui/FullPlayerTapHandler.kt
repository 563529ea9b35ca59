/*
 * Detects taps and runs no action for them, so whatever element carries this handler takes taps
 * without passing them to anything else.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private object FullPlayerTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Intentionally empty — claims the tap and swallows it.
        detectTapGestures(onTap = { })
    }
}
