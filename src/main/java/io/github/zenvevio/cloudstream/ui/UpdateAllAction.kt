/*
 * updateAll runs on the IO dispatcher. Back in the caller's context, the busy flag is cleared and
 * the returned collection picks the toast.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.PluginManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** "Update all": updates every plugin off the main thread, then reports what changed. */
internal class UpdateAllAction(
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        val updated = withContext(Dispatchers.IO) { PluginManager.updateAll() }
        busy.value = false
        // An empty result gives the up-to-date message; otherwise the entries are joined with ",
        // ".
        App.toast(
            if (updated.isEmpty()) "Everything is up to date"
            else "Updated ${updated.joinToString()}"
        )
    }
}
