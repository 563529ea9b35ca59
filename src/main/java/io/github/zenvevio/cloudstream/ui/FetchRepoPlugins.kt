package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.PluginWrapper
import io.github.zenvevio.cloudstream.RepositoryData
import io.github.zenvevio.cloudstream.RepositoryManager

/** Load the plugin list of one repo via [RepositoryManager]. */
internal suspend fun fetchRepoPlugins(data: RepositoryData): List<PluginWrapper> = RepositoryManager.getRepoPlugins(data)
