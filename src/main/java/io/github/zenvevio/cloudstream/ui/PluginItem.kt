/*
 * Renders one row of a lazy plugin list as an item-content function. It pairs the plugin's listed
 * data with PluginManager's load failures and loaded plugins, both matched by internal name. That
 * lookup decides the subtitle, the row's error flag and the actions. A settings button appears
 * when the loaded instance is a Plugin with openSettings, and a reinstall button appears only
 * after a failure. The uninstall button is always shown; it goes through Confirm.ask, and its step
 * uninstalls by internal name and then bumps the plugin version.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.LocalContext
import com.elvarex.cloudstream3.plugins.Plugin
import io.github.zenvevio.cloudstream.PluginData
import io.github.zenvevio.cloudstream.PluginManager
import kotlinx.coroutines.CoroutineScope

class PluginItem(private val items: List<PluginData>, private val coroutineScope: CoroutineScope) :
    Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(
        it: LazyItemScope, i: Int, composer: Composer, other: Int
    ) {
        // Change flags for the item scope and the index
        val flags = if ((other and 0x6) == 0) other or (if (composer.changed(it)) 0x4 else 0x2) else other
        val mask = if ((other and 0x30) == 0) flags or (if (composer.changed(i)) 0x20 else 0x10) else flags
        // The row body is skipped only when the masked bits equal 0x92. Otherwise the failure and
        // plugin lookups below run again.
        if (composer.shouldExecute((mask and 0x93) != 0x92, mask and 0x1)) {
            if (isTraceInProgress())
                traceEventStart(
                    0x1a15c712,
                    mask,
                    -0x1,
                    "io.github.zenvevio.cloudstream.ui.uniqueItems.<anonymous> (Components.kt:710)"
                )

            // i must lie within items, or this throws.
            val data = items[i]
            val failure = PluginManager.failures[data.internalName]
            // The first loaded plugin whose internal name matches is used. With no match, the row
            // shows either the failure or Loading….
            val plugin = PluginManager.loaded.values.find { it.data.internalName == data.internalName }
            // A failure takes precedence over a loaded plugin. Take a loaded plugin at version 3
            // whose provider details join to a blank string: ifBlank gives null, filterNotNull
            // drops it, and the subtitle is just v3.
            val subtitle = when {
                failure != null -> "Failed to load: ${failure.message ?: failure}"
                plugin != null ->
                    listOf(
                        "v${plugin.data.version}",
                        plugin.providers.joinToString(transform = providerDetail).ifBlank { null },
                    ).filterNotNull().joinToString(" · ")

                else -> "Loading…"
            }

            // The safe cast yields null when the instance is not a Plugin, which hides the
            // settings button.
            val plg = plugin?.instance as? Plugin
            val settings = plg?.openSettings
            // The context is read here during composition because the settings click runs later,
            // outside it.
            val context = LocalContext.current
            ListRow(
                title = data.name ?: data.internalName,
                subtitle = subtitle,
                iconUrl = null,
                error = failure != null,
                actions = {
                    if (settings != null) {
                        IconAction(
                            icon = Icons.Filled.Settings,
                            contentDescription = "Settings",
                            onClick = { settings(context) }
                        )
                    }
                    if (failure != null) {
                        IconAction(
                            icon = Icons.Filled.Refresh,
                            contentDescription = "Reinstall",
                            onClick = reinstallAction(coroutineScope, data)
                        )
                    }
                    IconAction(
                        icon = Icons.Filled.Delete,
                        contentDescription = "Uninstall",
                        onClick = remember(data) {
                            {
                                // A plugin without a name uses its internal name in the dialog
                                // title.
                                val pluginName = data.name
                                Confirm.ask(
                                    title = "Uninstall ${pluginName ?: data.internalName}?",
                                    message = "You can install it again from its repository.",
                                    confirmText = "Uninstall",
                                ) {
                                    PluginManager.uninstall(data.internalName)
                                    PluginManager.bumpVersion()
                                }
                            }
                        },
                    )
                },
            )
            if (isTraceInProgress()) traceEventEnd()
        } else
            composer.skipToGroupEnd()
    }
}
