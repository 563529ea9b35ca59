/*
 * Installs a repository plugin through PluginManager and returns either the loaded plugin or the
 * failure as a Result.
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.LoadedPlugin
import io.github.zenvevio.cloudstream.PluginManager
import io.github.zenvevio.cloudstream.PluginWrapper

internal suspend fun installRepoPlugin(repoPlugin: PluginWrapper): Result<LoadedPlugin> = PluginManager.install(repoPlugin)
