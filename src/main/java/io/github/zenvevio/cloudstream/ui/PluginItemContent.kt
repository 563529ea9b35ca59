/*
 * Renders one row of the plugin repository list for a given index, choosing between install,
 * update and uninstall actions. Each row looks up the installed-plugin map and the shared working
 * map by the plugin's internal name. Install and update set a working flag, run
 * PluginManager.install in the supplied coroutine scope and clear the flag when it finishes, which
 * swaps the button for a spinner meanwhile. A focus requester keeps keyboard or remote focus on
 * the action area when that swap happens.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp

import io.github.zenvevio.cloudstream.PluginData
import io.github.zenvevio.cloudstream.PluginManager
import io.github.zenvevio.cloudstream.PluginWrapper

import kotlinx.coroutines.launch

// Lambda for rendering individual plugin items in the repository screen

internal class PluginItemContent(
    private val items: List<PluginWrapper>,
    private val installed: Map<String, PluginData>,
    private val working: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope
) {

    /**
     * The index must be within the items list, or items[index] throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // Get item data from index
        val wrapper: PluginWrapper = items[index]
        val plugin = wrapper.plugin
        
        // Compute stable values
        val installedData = installed[plugin.internalName]
        // Null parts are dropped before joining. For example, with no status text, language "en",
        // tvTypes [Movie, TvSeries, Anime, Live], version 3 and no description, the subtitle is
        // "EN · Movie, TvSeries, Anime · v3".
        val subtitle = listOfNotNull(
            statusText[plugin.status],
            plugin.language?.uppercase(),
            plugin.tvTypes?.take(3)?.joinToString(", "),
            "v${plugin.version}",
            plugin.description
        ).joinToString(" · ")
        
        // Both values are remembered, so they survive recomposition of this row instead of being
        // recreated each time.
        val buttonFocus = remember { FocusRequester() }
        val focused = remember { mutableStateOf(false) }
        // This is null when no install is running, because this code only ever stores true and
        // then removes the key.
        val isWorking = working[plugin.internalName]
        
        // Handle focus effect: keep focus on the action button when its state changes
        LaunchedEffect(isWorking, installedData) {
            // Focus is requested again only if the action area held focus. Otherwise a row that is
            // not focused would take focus whenever its state changed.
            if (focused.value) {
                buttonFocus.requestFocus()
            }
        }
        
        ListRow(
            title = plugin.name,
            subtitle = subtitle,
            thumbnail = plugin.iconUrl?.replace("%size%", "64"),
            action = {
                Box(
                    modifier = Modifier
                        .focusRequester(buttonFocus)
                        .onFocusChanged { focused.value = it.hasFocus }
                        .focusGroup()
                ) {
                    // Branch order matters. A running job shows the spinner before the installed
                    // state is checked. A missing install offers Install, a newer repository
                    // version offers Update, and any other case, including an equal or lower
                    // version, offers Uninstall.
                    when {
                        // The spinner is made focusable so focus can stay inside the group while
                        // the job runs.
                        isWorking == true -> Spinner(Modifier.size(40.dp).focusable())
                        installedData == null -> {
                            IconAction(
                                Icons.Filled.Download,
                                "Install",
                                onClick = {
                                    working[plugin.internalName] = true
                                    scope.launch {
                                        // The finally block clears the flag even if install
                                        // throws, so the row does not keep spinning.
                                        try {
                                            PluginManager.install(wrapper)
                                        } finally {
                                            working.remove(plugin.internalName)
                                        }
                                    }
                                }
                            )
                        }
                        // installedData is smart-cast to non-null here. For example, version 5
                        // against an installed 4 shows Update, while 4 against 4 falls through to
                        // Uninstall.
                        plugin.version > installedData.version -> {
                            IconAction(
                                Icons.Filled.Refresh,
                                "Update",
                                tint = Palette.accent,
                                onClick = {
                                    working[plugin.internalName] = true
                                    scope.launch { 
                                        try {
                                            PluginManager.install(wrapper)
                                        } finally {
                                            working.remove(plugin.internalName)
                                        }
                                    }
                                }
                            )
                        }
                        else -> {
                            // Uninstall runs directly in the click handler without setting a
                            // working flag, and bumpVersion is called after it.
                            IconAction(
                                Icons.Filled.Delete,
                                "Uninstall",
                                onClick = {
                                    PluginManager.uninstall(plugin.internalName)
                                    PluginManager.bumpVersion()
                                }
                            )
                        }
                    }
                }
            }
        )
    }
}
