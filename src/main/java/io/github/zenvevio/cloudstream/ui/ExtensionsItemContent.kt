/*
 * Returns a composable item renderer for a lazy list of plugins: for each index it looks up the
 * plugin's recorded failure and loaded instance in PluginManager by internal name, derives a
 * status line, and passes name, status and trailing controls to ListRow.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.elvarex.cloudstream3.MainAPI
import com.elvarex.cloudstream3.plugins.Plugin
import io.github.zenvevio.cloudstream.PluginData
import io.github.zenvevio.cloudstream.PluginManager
import kotlinx.coroutines.CoroutineScope

fun ExtensionsItemContent(data: List<PluginData>, scope: CoroutineScope) = @Composable { itemScope: LazyItemScope, index: Int ->
    val pluginData = data[index]
    val error = PluginManager.failures[pluginData.internalName]
    val loaded = PluginManager.loaded.values.firstOrNull { it.data.internalName == pluginData.internalName }
    // A failure wins over a loaded entry, and neither gives "Loading…". For example, version 3
    // with one MainAPI and one other provider yields "v3 · Provider, Extractor".
    val status = when {
        error != null -> "Failed to load: ${error.message ?: error}"
        loaded != null -> buildList {
            add("v${loaded.data.version}")
            val kinds = loaded.providers.joinToString { p -> if (p is MainAPI) "Provider" else "Extractor" }
            // With no providers the joined string is blank, so only the version is shown.
            if (kinds.isNotBlank()) add(kinds)
        }.filterNotNull().joinToString(" · ")
        else -> "Loading…"
    }
    // Settings entry point declared by the plugin itself (Plugin.openSettings lambda).
    val plugin = loaded?.instance as? Plugin
    val openSettings = plugin?.openSettings
    val ctx = LocalContext.current
    val name = pluginData.name ?: pluginData.internalName
    ListRow(
        name, status,
        trailing = rowContent(openSettings, ctx, itemScope, error, pluginData, scope),
        isError = error != null,
    )
}
