package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * PendingRepo — a repository URL waiting for the user to confirm.
 */
object PendingRepo {
    /**
     * Null means nothing is waiting. Setting it is observable Compose state, so UI reading it
     * recomposes.
     */
    var url by mutableStateOf<String?>(null)
}
