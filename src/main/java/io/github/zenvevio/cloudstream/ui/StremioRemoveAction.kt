/*
 * Exposes add-on removal as a plain no-argument action that is invoked from the UI.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState

import io.github.zenvevio.cloudstream.StremioAddons

// Asks before removing a Stremio add-on, then bumps the version so the list reloads.
class StremioRemoveAction(private val addon: StremioAddons.Addon, private val version: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        Confirm.ask("Remove ${addon.manifest.name}?", "You can add the add-on again with its link.", "Remove") {
            // The add-on is removed by its URL, and the counter changes only inside the block
            // passed to Confirm.ask.
            StremioAddons.remove(addon.url)
            version.value++
        }
    }
}
