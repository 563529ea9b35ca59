package io.github.zenvevio.cloudstream

/** A discoverable SitePlugin bundled with the repository it came from. */
data class PluginWrapper(val repository: Repository, val repositoryData: RepositoryData, val plugin: SitePlugin)
