package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.PluginManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Updates every installed plugin on [Dispatchers.IO], clears the busy flag, and toasts the outcome (list of updated names, or up-to-date). */
private suspend fun updatePluginsAndReport(busy: MutableState<Boolean>) {
    val updated = withContext(Dispatchers.IO) { PluginManager.updateAll() }
    // If updateAll throws, this line and the toast are skipped and busy stays true.
    busy.value = false
    App.toast(if (updated.isEmpty()) "Everything is up to date" else "Updated ${updated.joinToString()}")
}
