/*
 * Flags a plugin busy in the shared working map, then launches a coroutine in the given scope that
 * runs the install on the IO dispatcher, clears the flag, and shows a toast only when the result
 * is a failure.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.PluginManager
import io.github.zenvevio.cloudstream.PluginWrapper
import io.github.zenvevio.cloudstream.SitePlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Marks a plugin as in progress, installs it off the main thread, then surfaces only failures. */
private class InstallStarter(
    private val working: SnapshotStateMap<String, Boolean>,
    private val plugin: SitePlugin,
    private val scope: CoroutineScope,
    private val wrapper: PluginWrapper
) : () -> Unit {
    override fun invoke() {
        // The flag is set before launching, so the busy state shows before the install begins.
        working[plugin.internalName] = true
        scope.launch {
            val r = withContext(Dispatchers.IO) { PluginManager.install(wrapper) }
            // This runs back in the scope's context once the install returns.
            working.remove(plugin.internalName)
            r.exceptionOrNull()?.let { App.toast("${plugin.name}: ${it.message}") }
        }
    }
}
