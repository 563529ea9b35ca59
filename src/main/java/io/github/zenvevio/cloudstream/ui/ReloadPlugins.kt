/*
 * Refreshes all plugins, and the version bump still happens when loading throws.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.PluginManager

// Loads every plugin, ignoring failures, then bumps the plugin version.
internal suspend fun reloadPlugins() {
    runCatching { PluginManager.loadAll() }
    PluginManager.bumpVersion()
}
