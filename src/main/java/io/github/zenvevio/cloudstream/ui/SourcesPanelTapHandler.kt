/*
 * Pointer-input handler for the panel's background.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes taps on the panel background with an empty tap handler. */
internal object SourcesPanelTapHandler : PointerInputEventHandler {
    /**
     * detectTapGestures suspends for the lifetime of the pointer scope; the empty onTap recognises
     * each tap but does nothing with it.
     */
    override suspend fun PointerInputScope.invoke() = detectTapGestures(onTap = {})
}
