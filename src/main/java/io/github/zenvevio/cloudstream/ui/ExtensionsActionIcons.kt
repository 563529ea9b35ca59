/*
 * Renders one extension row's action icons: settings only when a settings callback exists,
 * reinstall only when a failure is present, and uninstall always.
 */
package io.github.zenvevio.cloudstream.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.github.zenvevio.cloudstream.PluginData
import kotlinx.coroutines.CoroutineScope

internal class ExtensionsActionIcons(
    private val settings: ((Context) -> Unit)?,
    private val ctx: Context,
    private val itemScope: LazyItemScope,
    private val failure: Throwable?,
    private val data: PluginData,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke() {
        if (settings != null) {
            // remember keys the click lambda on its inputs, so recompositions reuse it until ctx,
            // itemScope or settings change.
            IconAction(Icons.Filled.Settings, "Settings", onClick = remember(ctx, itemScope, settings) { settingsClick(ctx, itemScope, settings) })
        }
        if (failure != null) {
            IconAction(Icons.Filled.Refresh, "Reinstall", onClick = remember(data, scope) { reinstallClick(data, scope) })
        }
        // Keyed only on data, the sole input the uninstall click takes.
        IconAction(Icons.Filled.Delete, "Uninstall", onClick = remember(data) { uninstallClick(data) })
    }
}
