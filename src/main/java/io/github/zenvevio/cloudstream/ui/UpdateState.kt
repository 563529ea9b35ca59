/*
 * Keeps one app-wide Compose state for a newer release; composables that read it recompose
 * whenever it is assigned.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.zenvevio.cloudstream.Updates

/** The newer release available, if any. */
object UpdateState {
    /**
     * Starts null, so nothing shows until a release is stored.
     */
    var available by mutableStateOf<Updates.Release?>(null)
}
