/*
 * Forwards repository operations to the io.github.zenvevio.cloudstream RepositoryManager and
 * PluginManager and converts between their types and the app's RepositoryData, Repository,
 * SitePlugin and PluginWrapper. Adding or removing a repository may call
 * PluginManager.bumpVersion. Plugin listing first finds the stored repository by URL and then asks
 * the library for its plugins.
 */
package com.elvarex.cloudstream3.plugins

import android.content.Context
import com.elvarex.cloudstream3.CloudStreamApp.Companion.context
import com.elvarex.cloudstream3.ui.settings.extensions.RepositoryData
import com.elvarex.cloudstream3.utils.DataStore.getKey

object RepositoryManager {
    /**
     * Read once, on first access, from the stored key; a null context, a missing key or a thrown
     * exception all yield an empty array.
     */
    val PREBUILT_REPOSITORIES: Array<RepositoryData> by lazy {
        try {
            context?.getKey<Array<RepositoryData>>("PREBUILT_REPOSITORIES")
        } catch (e: Exception) {
            null
        } ?: emptyArray()
    }

    const val ONLINE_PLUGINS_FOLDER = "Extensions"

    fun convertRawGitUrl(url: String): String {
        return io.github.zenvevio.cloudstream.RepositoryManager.convertRawGitUrl(url)
    }

    suspend fun parseRepository(url: String): Repository? {
        return io.github.zenvevio.cloudstream.RepositoryManager.parseRepository(url)?.let {
            Repository(it.iconUrl, it.name, it.description, it.manifestVersion, it.pluginLists)
        }
    }

    /**
     * The version is bumped only when addRepositoryData returns true.
     */
    suspend fun addRepository(repository: RepositoryData) {
        if (io.github.zenvevio.cloudstream.RepositoryManager.addRepositoryData(
                io.github.zenvevio.cloudstream.RepositoryData(
                    repository.iconUrl,
                    repository.name,
                    repository.url,
                    repository.description
                )
            )
        ) {
            io.github.zenvevio.cloudstream.PluginManager.bumpVersion()
        }
    }

    suspend fun removeRepository(context: Context, repository: RepositoryData) {
        // Unlike adding, the version is bumped on every call, whatever removal did.
        io.github.zenvevio.cloudstream.RepositoryManager.removeRepository(repository.url)
        io.github.zenvevio.cloudstream.PluginManager.bumpVersion()
    }

    fun getRepositories(): Array<RepositoryData> {
        // The description is not copied, so returned entries carry only icon, name and URL.
        val repositories = io.github.zenvevio.cloudstream.RepositoryManager.getRepositories()
            .map { RepositoryData(it.iconUrl, it.name, it.url) }
        return repositories.toTypedArray()
    }

    suspend fun getRepoPlugins(repositoryData: RepositoryData): List<PluginWrapper>? {
        // Matched by exact URL string; if none matches, null is returned without fetching plugins.
        val repo = io.github.zenvevio.cloudstream.RepositoryManager.getRepositories()
            .firstOrNull { it.url == repositoryData.url } ?: return null
        // A null plugin list from the library also yields null, and each wrapper keeps the
        // caller's repositoryData.
        return io.github.zenvevio.cloudstream.RepositoryManager.getRepoPlugins(repo)?.map {
            PluginWrapper(
                Repository(it.repository.iconUrl, it.repository.name, it.repository.description, it.repository.manifestVersion, it.repository.pluginLists),
                repositoryData,
                SitePlugin(it.plugin.url, it.plugin.status, it.plugin.version, it.plugin.apiVersion, it.plugin.name, it.plugin.internalName, it.plugin.authors, it.plugin.description, it.plugin.repositoryUrl, it.plugin.tvTypes, it.plugin.language, it.plugin.iconUrl, it.plugin.fileSize, it.plugin.fileHash)
            )
        }
    }
}
