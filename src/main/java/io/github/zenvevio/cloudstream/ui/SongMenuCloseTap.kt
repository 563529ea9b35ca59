/*
 * Each tap that detectTapGestures reports in the attached area calls the close lambda supplied at
 * construction; the handler keeps no other state.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer-input handler that closes the song menu on tap.
 */
internal class SongMenuCloseTap(
    private val close: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { close() }
    }
}
