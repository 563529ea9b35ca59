/*
 * Shows a toast at once, then launches in the given scope: the reinstall runs on the IO
 * dispatcher, and back in the scope's context the plugin version is bumped and the outcome is
 * toasted.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.PluginData
import io.github.zenvevio.cloudstream.PluginManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reinstalls a plugin off the main thread and reports how it went.
 */
internal class ReinstallAction(
    private val data: PluginData,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        App.toast("Reinstalling ${data.name ?: data.internalName}…")
        scope.launch {
            val result = withContext(Dispatchers.IO) {
                PluginManager.reinstall(data.internalName)
            }
            // Runs whether the reinstall succeeded or failed.
            PluginManager.bumpVersion()
            result.onSuccess {
                App.toast("${data.name ?: data.internalName} works again")
            }.onFailure {
                // A throwable with no message is shown by its own string form.
                App.toast("Couldn't reinstall: ${it.message ?: it}")
            }
        }
    }
}
