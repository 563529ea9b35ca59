package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes taps on the panel without acting on them.
private object SidePanelTapHandler : PointerInputEventHandler {
    /**
     * The empty onTap still claims each tap, so it never reaches the content beneath the panel.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {})
    }
}
