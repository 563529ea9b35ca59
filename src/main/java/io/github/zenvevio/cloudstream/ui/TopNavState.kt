/*
 * Holds one app-wide Compose flag, so any composable that reads it recomposes when it changes.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Whether the top nav is currently hidden on the Home tab. */
object TopNavState {
    var hiddenOnHome by mutableStateOf(false)
}
