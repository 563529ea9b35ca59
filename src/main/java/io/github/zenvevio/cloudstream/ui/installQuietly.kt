package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.github.zenvevio.cloudstream.PluginManager
import io.github.zenvevio.cloudstream.PluginWrapper
import io.github.zenvevio.cloudstream.SitePlugin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Installs one plugin off the main thread and drops its in-progress flag. */
internal suspend fun installQuietly(
    working: SnapshotStateMap<String, Boolean>,
    plugin: SitePlugin,
    wrapper: PluginWrapper
) {
    withContext(Dispatchers.IO) { PluginManager.install(wrapper) }
    // Removed only after the IO install returns; the install's result is discarded, so failures
    // are not reported here.
    working.remove(plugin.internalName)
}
