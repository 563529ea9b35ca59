/*
 * Renders one installed add-on as a list row, looked up by index in a fixed list. Flipping the
 * switch or pressing delete updates StremioAddons and then increments versionState, a shared
 * counter that tells the list to reload.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.StremioAddons

internal class AddonItemRow(
    private val items: List<StremioAddons.Addon>,
    private val versionState: MutableState<Int>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within the bounds of items.
        val a = items[index]
        ListRow(
            title = a.manifest.name,
            subtitle = listOf(
                "v${a.manifest.version}",
                a.manifest.types.joinToString(", "),
                a.manifest.description,
            ).filter { it.isNotBlank() }.joinToString(" · "),
            logoUrl = a.manifest.logo,
        ) {
            Switch(
                checked = a.enabled,
                onCheckedChange = { on ->
                    StremioAddons.setEnabled(a.url, on)
                    versionState.value++
                },
                colors = SwitchDefaults.colors(checkedTrackColor = Palette.accent),
            )
            IconAction(Icons.Filled.Delete, "Remove") {
                StremioAddons.remove(a.url)
                versionState.value++
            }
        }
    }
}
