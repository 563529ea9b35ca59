package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.PluginData
import io.github.zenvevio.cloudstream.PluginManager

/**
 * Uninstalls a plugin and bumps the plugin version so the list redraws.
 */
internal class UninstallAction(
    private val data: PluginData,
) : () -> Unit {
    override fun invoke() {
        // Runs on the calling thread. Bumping after it makes the redraw see the removal.
        PluginManager.uninstall(data.internalName)
        PluginManager.bumpVersion()
    }
}
