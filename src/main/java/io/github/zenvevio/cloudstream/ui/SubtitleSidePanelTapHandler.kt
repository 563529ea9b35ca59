/*
 * A single shared pointer-input handler whose tap detection keeps running while the pointer input
 * is active, handling each tap with an empty callback.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private object SubtitleSidePanelTapHandler : PointerInputEventHandler {
    // Consumes taps on the panel without acting on them.
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {})
    }
}
