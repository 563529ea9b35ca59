/*
 * Click action for one extension chip, which switches the controller's onlyFrom filter.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.player.PlayerController

// Toggles the "only from this extension" filter and marks the filter as chosen.
internal class OtherExtensionsFilterAction(
    private val controller: PlayerController,
    private val extension: String,
) : () -> Unit {
    override fun invoke() {
        // Choosing the extension that is already active clears the filter to null; any other
        // extension replaces it.
        controller.onlyFrom = if (controller.onlyFrom == extension) null else extension
        controller.filterChosen = true
    }
}
