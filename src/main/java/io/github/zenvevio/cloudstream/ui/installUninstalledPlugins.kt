/*
 * A null plugin list counts as empty. Each selected plugin is flagged in the shared working map
 * only while its own install runs, so at most one is flagged at a time.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import io.github.zenvevio.cloudstream.PluginData
import io.github.zenvevio.cloudstream.PluginManager
import io.github.zenvevio.cloudstream.PluginWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Installs, one after another, every listed plugin that isn't installed yet and whose status isn't 0. */
internal suspend fun installUninstalledPlugins(
    plugins: List<PluginWrapper>?,
    installed: Map<String, PluginData>,
    working: SnapshotStateMap<String, Boolean>
) {
    (plugins ?: emptyList())
        .filter { it.plugin.internalName !in installed && it.plugin.status != 0 }
        .forEach { w ->
            working[w.plugin.internalName] = true
            // Suspends until this install returns, so the next one begins only afterward.
            withContext(Dispatchers.IO) { PluginManager.install(w) }
            // The install's return value is ignored here.
            working.remove(w.plugin.internalName)
        }
}
