/*
 * Taps reach detectTapGestures and end in an empty handler, so tapping the attached area does
 * nothing; as an object, one shared instance serves every use.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * A no-op pointer-input handler for the song menu; taps are detected and consumed without any
 * action.
 */
internal object SongMenuNoopTap : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { /* consume */ }
    }
}
