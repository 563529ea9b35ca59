/*
 * Renders one extension chip in a lazy list, labelled with its name and link count, and selected
 * while it is the controller's onlyFrom filter.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.github.zenvevio.cloudstream.player.PlayerController

internal class OtherExtensionsItemChip(
    private val items: List<String>,
    private val controller: PlayerController,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val server = items[index]
        // Runs extensionOf on every link, so each chip scans the whole list; for example, three
        // matching links give "name · 3".
        val serverCount = controller.links.count { controller.extensionOf(it) == server }
        // The remembered action is keyed on controller and server, so recompositions reuse the
        // same instance.
        Chip(
            label = "$server · $serverCount",
            selected = controller.onlyFrom == server,
            compact = true,
            onClick = remember(controller, server) { OtherExtensionsFilterAction(controller, server) },
        )
    }
}
