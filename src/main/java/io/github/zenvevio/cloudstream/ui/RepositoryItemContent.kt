/*
 * Renders one lazy-list row for a repository plugin and is passed as the item content lambda,
 * which gets the item scope and an index into items. It looks up installed data by the plugin's
 * internal name and picks Install, Update or Uninstall from two facts: whether that data exists,
 * and whether PluginManager reports it outdated. The shared working map marks plugins with an
 * install in progress, so the row shows a busy state across recompositions.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color

import io.github.zenvevio.cloudstream.App
import io.github.zenvevio.cloudstream.PluginData
import io.github.zenvevio.cloudstream.PluginManager
import io.github.zenvevio.cloudstream.PluginWrapper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Row for one repository plugin: install, update or uninstall it.
class RepositoryItemContent(
    private val items: List<PluginWrapper>,
    private val installed: Map<String, PluginData>,
    private val working: SnapshotStateMap<String, Boolean>,
    private val scope: CoroutineScope,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(it: LazyItemScope, index: Int) {
        val wrapper = items[index]
        val plugin = wrapper.plugin
        val pluginData = installed[plugin.internalName]
        // Null parts are dropped and at most three tv types are kept, so a result looks like
        // status text · EN · Movie, TvSeries, Anime · v3 · description.
        val subtitle = listOfNotNull(
            statusText[plugin.status],
            plugin.language?.uppercase(),
            plugin.tvTypes?.take(3)?.joinToString(", "),
            "v${plugin.version}",
            plugin.description,
        ).joinToString(" · ")
        val busy = working[plugin.internalName] == true
        // Only an installed plugin can be outdated, so a missing entry always leads to Install.
        val outdated = pluginData != null && PluginManager.outdated(pluginData, plugin.version, plugin.url)
        ListRow(
            title = plugin.name,
            subtitle = subtitle,
            imageUrl = plugin.iconUrl?.replace("%size%", "64"),
        ) {
            val icon = when {
                pluginData == null -> Icons.Filled.Download
                outdated -> Icons.Filled.Refresh
                else -> Icons.Filled.Delete
            }
            val label = when {
                pluginData == null -> "Install"
                outdated -> "Update"
                else -> "Uninstall"
            }
            val tint = if (outdated) Palette.accent else Color.White
            // The keys rebuild the lambda whenever install state or the plugin changes, so it
            // never acts on stale pluginData or outdated values.
            val act: () -> Unit = remember(pluginData, outdated, plugin, wrapper, scope) {
                {
                    if (pluginData != null && !outdated) {
                        Confirm.ask("Uninstall ${plugin.name}?", "You can install it again from here.", "Uninstall") {
                            PluginManager.uninstall(plugin.internalName)
                            PluginManager.bumpVersion()
                        }
                    } else {
                        // The flag is set before launching, so the busy state appears at once.
                        working[plugin.internalName] = true
                        scope.launch {
                            val res = withContext(Dispatchers.IO) { PluginManager.install(wrapper) }
                            // The flag is cleared before the result is checked, so a failed
                            // install also leaves the busy state.
                            working.remove(plugin.internalName)
                            res.getOrElse { e -> App.toast("${plugin.name}: ${e.message}") }
                        }
                    }
                }
            }
            StateAction(icon, label, busy, tint, act)
        }
    }
}
