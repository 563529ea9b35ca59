/*
 * Bundles one SitePlugin with its Repository and RepositoryData, mapped by Jackson to the keys
 * repository, repositoryData and plugin.
 */
package com.elvarex.cloudstream3.plugins

import com.fasterxml.jackson.annotation.JsonProperty
import com.elvarex.cloudstream3.ui.settings.extensions.RepositoryData

data class PluginWrapper(
    @JsonProperty("repository") val repository: Repository,
    @JsonProperty("repositoryData") val repositoryData: RepositoryData,
    @JsonProperty("plugin") val plugin: SitePlugin
)
